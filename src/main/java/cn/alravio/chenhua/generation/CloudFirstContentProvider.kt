/*
 * Tries the cloud content provider first and, if it throws, reruns the same call with identical
 * arguments on the fallback provider. A PreparationTimeoutException is rethrown unchanged so the
 * shared deadline is not spent again on the fallback. An exception thrown by the fallback itself
 * propagates to the caller unwrapped.
 */
package cn.alravio.chenhua.generation

import cn.alravio.chenhua.MorningPrepConfig
import cn.alravio.chenhua.catalog.VoicePreset

class CloudFirstContentProvider(
    private val cloudProvider: ContentProvider,
    private val fallbackProvider: ContentProvider,
) : ContentProvider {
    override fun generate(
        config: MorningPrepConfig,
        voicePreset: VoicePreset,
        targetPlaybackMillis: Long,
        trace: GenerationTrace?,
        deadline: GenerationDeadline,
    ): GeneratedScript = try {
        cloudProvider.generate(config, voicePreset, targetPlaybackMillis, trace, deadline)
    } catch (cloudError: Exception) {
        // A timeout ends the run, as in CloudFirstTtsProvider; any other cloud failure falls back.
        if (cloudError is PreparationTimeoutException) throw cloudError
        fallbackProvider.generate(config, voicePreset, targetPlaybackMillis, trace, deadline)
    }
}

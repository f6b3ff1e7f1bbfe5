/*
 * Wraps speech synthesis so the cloud provider runs first and a local fallback is tried only under
 * narrow conditions. A timeout from the cloud is rethrown as is. For any other cloud failure,
 * presets whose hidden TTS provider is not "mimo" fail at once, and so does the run when
 * isFallbackAvailable returns false. Otherwise the fallback gets the same script, preset, config,
 * deadline and progress callback, after a warning log and a progress message.
 */
package cn.alravio.chenhua.generation

import android.util.Log

import cn.alravio.chenhua.MorningPrepConfig
import cn.alravio.chenhua.catalog.VoicePreset

import java.io.File

class CloudFirstTtsProvider(
    private val cloudProvider: TtsProvider,
    private val fallbackProvider: TtsProvider,
    private val isFallbackAvailable: () -> Boolean = { true },
) : TtsProvider {
    override fun synthesize(
        script: GeneratedScript,
        voicePreset: VoicePreset,
        config: MorningPrepConfig,
        deadline: GenerationDeadline,
        onProgress: (String) -> Unit,
    ): File {
        return try {
            cloudProvider.synthesize(
                script = script,
                voicePreset = voicePreset,
                config = config,
                deadline = deadline,
                onProgress = onProgress,
            )
        } catch (cloudError: Exception) {
            // Rethrown unwrapped so callers can still recognise the deadline expiry by its type.
            if (cloudError is PreparationTimeoutException) {
                throw cloudError
            }
            // Only the "mimo" provider is paired with the local fallback; any other preset
            // surfaces the cloud error wrapped with the preset name.
            if (voicePreset.hiddenTtsConfig.provider != "mimo") {
                throw IllegalStateException(
                    "${voicePreset.name} 语音合成失败: ${cloudError.message ?: "unknown"}",
                    cloudError,
                )
            }
            // Called only after the cloud has failed, so it reflects availability at the moment of
            // the error rather than at construction.
            if (!isFallbackAvailable()) {
                throw IllegalStateException(
                    "云端TTS失败且本地语音fallback不可用: ${cloudError.message ?: "unknown"}",
                    cloudError,
                )
            }
            Log.w("MorningTalk", "Cloud TTS failed, falling back to local provider: ${cloudError.message}")
            onProgress("语音生成遇到问题，尝试备用方式")
            try {
                fallbackProvider.synthesize(
                    script = script,
                    voicePreset = voicePreset,
                    config = config,
                    deadline = deadline,
                    onProgress = onProgress,
                )
            } catch (localError: Exception) {
                // The message joins both errors, but the cause chain keeps only localError, so
                // cloudError survives here only as text.
                throw IllegalStateException(
                    "${cloudError.message ?: "unknown"}；本地语音失败: ${localError.message ?: "unknown"}",
                    localError,
                )
            }
        }
    }
}

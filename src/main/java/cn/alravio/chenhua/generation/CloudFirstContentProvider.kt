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
    ): GeneratedScript = cloudProvider.generate(config, voicePreset, targetPlaybackMillis, trace, deadline)
}

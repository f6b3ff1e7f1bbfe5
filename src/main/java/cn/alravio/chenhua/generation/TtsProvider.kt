/*
 * Contract for synthesizing a generated script into an audio file with a voice preset and config.
 */
package cn.alravio.chenhua.generation

import cn.alravio.chenhua.MorningPrepConfig
import cn.alravio.chenhua.catalog.VoicePreset
import java.io.File

interface TtsProvider {
    /**
     * By default there is no deadline and progress messages are dropped.
     */
    fun synthesize(
        script: GeneratedScript,
        voicePreset: VoicePreset,
        config: MorningPrepConfig,
        deadline: GenerationDeadline = GenerationDeadline.none(),
        onProgress: (String) -> Unit = {}
    ): File
}

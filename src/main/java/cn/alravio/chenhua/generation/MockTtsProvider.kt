/*
 * Supplies tomorrow's audio without synthesis: it reports one progress message and copies a
 * bundled raw resource (R.raw.morning_talk unless another id is given) into place. Script, voice,
 * config and deadline are unused.
 */
package cn.alravio.chenhua.generation

import cn.alravio.chenhua.MorningPrepConfig
import cn.alravio.chenhua.R
import cn.alravio.chenhua.catalog.VoicePreset
import java.io.File

class MockTtsProvider(
    private val audioFileManager: AudioFileManager,
    private val sourceResId: Int = R.raw.morning_talk,
) : TtsProvider {
    override fun synthesize(
        script: GeneratedScript,
        voicePreset: VoicePreset,
        config: MorningPrepConfig,
        deadline: GenerationDeadline,
        onProgress: (String) -> Unit,
    ): File {
        onProgress("准备演示音频中")
        return audioFileManager.copyRawResourceToTomorrow(sourceResId)
    }
}

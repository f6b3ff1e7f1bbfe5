/*
 * Turns a generated script into tomorrow's morning audio file through the Mimo speech service. It
 * requires a non-blank Mimo key and a voice preset whose hidden config names the mimo provider.
 * ScriptAudioRenderer then writes the script segments into a WAV file in a generation temp
 * directory, using MimoVoicePartSynthesizer for the voice parts. Finally, the file goes to the
 * audio manager to become tomorrow's audio.
 */
package cn.alravio.chenhua.generation

import cn.alravio.chenhua.MorningPrepConfig
import cn.alravio.chenhua.catalog.VoicePreset
import cn.alravio.chenhua.security.ApiKeyStore
import java.io.File

class MimoTtsProvider(
    private val apiKeyStore: ApiKeyStore,
    private val audioFileManager: AudioFileManager,
    private val httpClient: JsonHttpClient = JsonHttpClient(),
) : TtsProvider {
    override fun synthesize(
        script: GeneratedScript,
        voicePreset: VoicePreset,
        config: MorningPrepConfig,
        deadline: GenerationDeadline,
        onProgress: (String) -> Unit,
    ): File {
        val apiKey = apiKeyStore.loadMimoKey()
        // The key is checked before the provider test, so a missing key fails even for an
        // unsupported preset.
        if (apiKey.isBlank()) {
            throw IllegalStateException("云端声音 Key 未配置")
        }
        if (voicePreset.hiddenTtsConfig.provider == "mimo") {
            onProgress("生成自然语音中")
            val renderer = ScriptAudioRenderer(
                appContext = audioFileManager.appContext,
                audioFileManager = audioFileManager,
            )
            val synthesizer = MimoVoicePartSynthesizer(
                apiKey = apiKey,
                voicePreset = voicePreset,
                httpClient = httpClient,
            )
            val outputWav = File(audioFileManager.createGenerationTempDir("mimo"), "tomorrow_morning_audio.wav")
            renderer.render(
                segments = script.segments,
                config = config,
                outputFile = outputWav,
                voicePartSynthesizer = synthesizer,
                deadline = deadline,
                onProgress = onProgress,
            )
            onProgress("保存明早晨话音频")
            // Returns the file given back by replaceTomorrowAudio, not outputWav itself.
            return audioFileManager.replaceTomorrowAudio(outputWav)
        }
        throw IllegalStateException("当前仅支持默认云端声音")
    }
}

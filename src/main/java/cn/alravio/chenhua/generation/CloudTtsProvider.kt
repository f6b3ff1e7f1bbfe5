/*
 * Synthesizes a generated script into tomorrow's morning audio through the cloud gateway.
 * synthesize loads the gateway config and fails fast if it is not ready. It then wires a segment
 * client into a voice-part synthesizer and has ScriptAudioRenderer render every segment into a WAV
 * in a fresh temp directory within the deadline. Only after rendering returns is the file passed
 * to replaceTomorrowAudio, whose returned file is the result.
 */
package cn.alravio.chenhua.generation

import cn.alravio.chenhua.MorningPrepConfig
import cn.alravio.chenhua.catalog.VoicePreset
import java.io.File

class CloudTtsProvider(
    private val cloudGatewayStore: CloudGatewayStore,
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
        // The config is reloaded on each call, so gateway changes apply to the next synthesis.
        val gateway = cloudGatewayStore.load()
        if (!gateway.isReady()) throw IllegalStateException("云端网关未配置")
        val renderer = ScriptAudioRenderer(audioFileManager.appContext, audioFileManager)
        val ttsClient = CloudTtsSegmentClient(gateway, httpClient)
        val synthesizer = CloudVoicePartSynthesizer(
            client = ttsClient,
            voicePreset = voicePreset,
        )
        val workingDir = audioFileManager.createGenerationTempDir("cloud_${voicePreset.hiddenTtsConfig.provider}")
        val tempAudio = File(workingDir, "tomorrow_morning_audio.wav")
        onProgress("生成自然语音中")
        renderer.render(
            segments = script.segments,
            config = config,
            outputFile = tempAudio,
            tempDir = workingDir,
            voicePartSynthesizer = synthesizer,
            deadline = deadline,
            onProgress = onProgress,
        )
        onProgress("保存明早晨话音频")
        return audioFileManager.replaceTomorrowAudio(tempAudio)
    }
}

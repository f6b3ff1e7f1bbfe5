/*
 * Chooses a voice-part synthesizer for a preset. Providers other than cosyvoice, mimo and qwen3
 * are rejected first. A ready cloud gateway config then serves all three, and only mimo falls back
 * to a direct synthesizer using a locally stored key.
 */
package cn.alravio.chenhua.generation

import cn.alravio.chenhua.catalog.VoicePreset
import cn.alravio.chenhua.security.ApiKeyStore

object VoicePartSynthesizerFactory {
    fun create(
        voicePreset: VoicePreset,
        apiKeyStore: ApiKeyStore,
        cloudGatewayStore: CloudGatewayStore,
        beforeNetworkRequest: (() -> Unit)? = null
    ): VoicePartSynthesizer {
        val provider = voicePreset.hiddenTtsConfig.provider
        when (provider) {
            "cosyvoice", "mimo", "qwen3" -> Unit
            else -> throw IllegalStateException("晚梦声音不可用")
        }
        val cloudConfig = cloudGatewayStore.load()
        if (cloudConfig.isReady())
            return CloudVoicePartSynthesizer(
                client = CloudTtsSegmentClient(cloudConfig, beforeNetworkRequest = beforeNetworkRequest),
                voicePreset = voicePreset
            )

        // Without a ready gateway, cosyvoice and qwen3 have no other path, so they fail here.
        if (provider != "mimo")
            throw IllegalStateException("晚梦声音不可用")

        val apiKey = apiKeyStore.loadMimoKey()
        if (apiKey.isBlank())
            throw IllegalStateException("晚梦声音不可用")
        return MimoVoicePartSynthesizer(apiKey = apiKey, voicePreset = voicePreset)
    }
}

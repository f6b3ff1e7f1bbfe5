/*
 * Voices one text segment by sending a chat-completions request to the Mimo service and decoding
 * the Base64 audio in the reply. The request sends a style instruction as the user message and the
 * segment text as the assistant message. The model, speaker and tuning values come from the
 * preset's hidden TTS config.
 */
package cn.alravio.chenhua.generation

import android.util.Base64
import cn.alravio.chenhua.catalog.VoicePreset
import org.json.JSONArray
import org.json.JSONObject

class MimoVoicePartSynthesizer(
    private val apiKey: String,
    private val voicePreset: VoicePreset,
    private val httpClient: JsonHttpClient = JsonHttpClient(),
) : VoicePartSynthesizer {
    override fun synthesizeSegment(
        text: String,
        segmentNumber: Int,
        deadline: GenerationDeadline,
    ): ByteArray {
        // Fails before any network call once the shared deadline has passed, tagging the check
        // with the segment number.
        deadline.throwIfExceeded("mimo_tts_segment_$segmentNumber")
        val hiddenTts = voicePreset.hiddenTtsConfig
        // Missing or unparsable params fall back to defaults; for example, a max_new_tokens of
        // "abc" yields 4096, and a missing temperature yields 1.0.
        val maxTokens = hiddenTts.ttsParams["max_new_tokens"]?.toIntOrNull() ?: 4096
        val temperature = hiddenTts.ttsParams["temperature"]?.toDoubleOrNull() ?: 1.0
        val prompt = readAssistantTextPrompt(hiddenTts.stylePrompt)
        val body = JSONObject()
            .put("model", hiddenTts.model)
            .put(
                "messages",
                JSONArray()
                    .put(JSONObject().put("role", "user").put("content", prompt))
                    .put(JSONObject().put("role", "assistant").put("content", text)),
            )
            .put(
                "audio",
                JSONObject()
                    .put("format", hiddenTts.ttsParams["audio_format"] ?: "wav")
                    .put("voice", hiddenTts.speaker),
            )
            .put("max_tokens", maxTokens)
            .put("temperature", temperature)
            .put("stream", false)
        val response = httpClient.postJson(
            url = MIMO_CHAT_COMPLETIONS_URL,
            body = body,
            headers = mapOf("api-key" to apiKey),
            timeoutMillis = 180_000,
        )
        // A missing level anywhere in choices[0].message.audio.data ends as an empty string, which
        // the blank check below turns into an error.
        val audioData = response.optJSONArray("choices")
            ?.optJSONObject(0)
            ?.optJSONObject("message")
            ?.optJSONObject("audio")
            ?.optString("data")
            .orEmpty()
        if (audioData.isBlank()) {
            throw IllegalStateException("语音合成返回空音频")
        }
        // Decoding failures are rethrown as IllegalStateException, keeping the original exception
        // as the cause.
        return try {
            Base64.decode(audioData, Base64.DEFAULT)
        } catch (throwable: Exception) {
            throw IllegalStateException("语音解码失败: ${throwable.message}", throwable)
        }
    }

    companion object {
        const val MIMO_CHAT_COMPLETIONS_URL = "https://api.xiaomimimo.com/v1/chat/completions"

        fun readAssistantTextPrompt(stylePrompt: String): String {
            return "Read the assistant text in Chinese. Style: $stylePrompt. Return audio only."
        }
    }
}

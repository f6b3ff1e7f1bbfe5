/*
 * Sends one text segment to the cloud gateway's TTS endpoint and returns the decoded audio bytes.
 * synthesizeSegment builds a JSON payload from common fields plus a block chosen by the preset's
 * provider, then loops over attempts. Each attempt goes through executeSegmentRequest, which runs
 * the optional wake callback, posts the payload with timeouts clipped to the deadline, and
 * Base64-decodes the reply. A failure is retried only when JsonHttpClient classes it as transient
 * or retryable and canRetryAfterAttempt still allows it, with a doubling sleep between attempts.
 * The same payload object is sent unchanged on every attempt.
 */
package cn.alravio.chenhua.generation

import android.util.Base64
import android.util.Log
import cn.alravio.chenhua.catalog.HiddenTtsConfig
import cn.alravio.chenhua.catalog.VoicePreset
import org.json.JSONException
import org.json.JSONObject

class CloudTtsSegmentClient(
    private val gateway: CloudGatewayConfig,
    private val httpClient: JsonHttpClient = JsonHttpClient(),
    private val beforeNetworkRequest: (() -> Unit)? = null,
) {
    /**
     * Returns audio for one segment or throws; an unknown provider fails before any network call.
     */
    fun synthesizeSegment(
        text: String,
        voicePreset: VoicePreset,
        segmentNumber: Int,
        deadline: GenerationDeadline = GenerationDeadline.none(),
    ): ByteArray {
        val hiddenTtsConfig = voicePreset.hiddenTtsConfig
        val provider = hiddenTtsConfig.provider
        Log.i(TAG, "Cloud TTS segment request: ${buildRequestDiagnostic(voicePreset, text, segmentNumber)}")
        val payload = JSONObject()
            .put("provider", provider)
            .put("voiceId", voicePreset.id)
            .put("text", text)
            .put("partIndex", segmentNumber)

        // Each accepted provider adds its settings under a key equal to the provider name.
        when (provider) {
            "qwen3" -> payload.put("qwen3", buildQwen3Payload(hiddenTtsConfig))
            "cosyvoice" -> payload.put("cosyvoice", buildCosyVoicePayload(hiddenTtsConfig))
            "mimo" -> payload.put("mimo", buildMimoPayload(hiddenTtsConfig))
            else -> throw IllegalStateException("未知 TTS provider: $provider")
        }

        var attempt = 0
        // The delay grows 1000, 2000, 4000, 8000 ms and then stays at 8000, because of the cap
        // applied after each failed attempt.
        var retryDelayMillis = CLOUD_TTS_INITIAL_RETRY_DELAY_MS
        // Retry transient failures with exponential backoff, bounded by the deadline.
        while (true) {
            deadline.throwIfExceeded("cloud_tts_segment_$segmentNumber")
            attempt += 1
            val attemptStartedAt = System.currentTimeMillis()
            try {
                Log.d(TAG, "Cloud TTS segment $segmentNumber attempt $attempt started")
                val audio = executeSegmentRequest(payload, deadline)
                Log.d(TAG, "Cloud TTS segment $segmentNumber attempt $attempt completed in ${System.currentTimeMillis() - attemptStartedAt}ms")
                return audio
            } catch (error: Exception) {
                // Interruption during network wake-up is rethrown as it is, never retried or
                // wrapped.
                if (error is PreparationTimeoutException) throw error
                val transientTransportError = JsonHttpClient.isTransientTransportError(error)
                val retryableHttpStatus = JsonHttpClient.isRetryableHttpStatus(error)
                // Example: with no deadline, attempt 1 may retry but attempt 2 may not, so at most
                // two requests are made; with a deadline, a retry needs more than 1500 ms left.
                val retryable = (transientTransportError || retryableHttpStatus) && canRetryAfterAttempt(attempt, deadline)
                Log.w(
                    TAG,
                    "Cloud TTS segment $segmentNumber attempt $attempt failed in ${System.currentTimeMillis() - attemptStartedAt}ms transportTransient=$transientTransportError httpRetryable=$retryableHttpStatus retryable=$retryable: " + (error.message ?: error.javaClass.simpleName),
                )
                if (!retryable) {
                    // Reached for non-retryable errors and for retryable ones once the budget is
                    // spent; the original error is kept as the cause.
                    throw IllegalStateException("云端 TTS 第 $segmentNumber/3 段失败: ${error.message ?: "unknown"}", error)
                }
                try {
                    // The sleep is clipped to the time left, and the next pass checks the deadline
                    // before trying again.
                    Thread.sleep(boundedSleepMillis(retryDelayMillis, deadline))
                } catch (interrupted: InterruptedException) {
                    // Restores the interrupt flag that sleep cleared, so callers can still see the
                    // interruption.
                    Thread.currentThread().interrupt()
                    throw IllegalStateException("云端 TTS 重试被中断", interrupted)
                }
                retryDelayMillis = (retryDelayMillis * 2).coerceAtMost(CLOUD_TTS_MAX_RETRY_DELAY_MS)
            }
        }
    }

    private fun executeSegmentRequest(payload: JSONObject, deadline: GenerationDeadline): ByteArray {
        // The request timeout is the smaller of 75000 ms and the time left; for example, 30000 ms
        // left gives 30000.
        val timeoutMillis = deadline.remainingMillis().boundedRequestTimeout(CLOUD_TTS_REQUEST_TIMEOUT_MS)
        prepareNetworkRequest("cloud_tts_segment")
        // The connect timeout is capped at 8000 ms and is never above the request timeout; the
        // last argument adds a 5000 ms grace on top.
        val response = httpClient.postJson(
            "${gateway.normalizedBaseUrl()}/v1/tts/segment",
            payload,
            cloudGatewayHeaders(gateway),
            timeoutMillis,
            CLOUD_GATEWAY_CONNECT_TIMEOUT_MS.coerceAtMost(timeoutMillis),
            timeoutMillis,
            timeoutMillis + CLOUD_TTS_WALL_CLOCK_GRACE_MS,
        )
        // Any reply without ok set to true is an error; a missing error object or blank fields
        // fall back to defaults, giving "cloud_tts_error: Cloud TTS failed".
        if (!response.optBoolean("ok", false)) {
            val error = response.optJSONObject("error")
            val code = error?.optString("code").orEmpty().ifBlank { "cloud_tts_error" }
            val message = error?.optString("message").orEmpty().ifBlank { "Cloud TTS failed" }
            throw IllegalStateException("$code: $message")
        }
        val audioBase64 = response.optString("audioBase64").trim()
        if (audioBase64.isBlank()) throw IllegalStateException("云端 TTS 返回空音频")
        // Decoding failures are wrapped with a message, and the retry loop then handles them like
        // any other error.
        return try {
            Base64.decode(audioBase64, Base64.DEFAULT)
        } catch (error: Exception) {
            throw IllegalStateException("云端 TTS 音频解码失败: ${error.message}", error)
        }
    }

    /**
     * A remaining time of Long.MAX_VALUE means there is no deadline; then only the attempt count
     * limits retries, and otherwise only the time left does.
     */
    private fun canRetryAfterAttempt(attempt: Int, deadline: GenerationDeadline): Boolean {
        val remaining = deadline.remainingMillis()
        return if (remaining == Long.MAX_VALUE) {
            attempt < CLOUD_TTS_MAX_ATTEMPTS_WITHOUT_DEADLINE
        } else {
            remaining > CLOUD_TTS_MIN_RETRY_BUDGET_MS
        }
    }

    /**
     * Gives the default when unbounded, otherwise the smaller value floored at 1000 ms, so 400 ms
     * left still gives 1000.
     */
    private fun Long.boundedRequestTimeout(defaultTimeoutMillis: Int): Int =
        if (this == Long.MAX_VALUE) defaultTimeoutMillis else minOf(defaultTimeoutMillis.toLong(), this).coerceAtLeast(1000L).toInt()

    /**
     * Example: an 8000 ms delay with 3000 ms left sleeps 3000; the floor of 1 ms keeps the value
     * positive.
     */
    private fun boundedSleepMillis(delayMillis: Long, deadline: GenerationDeadline): Long {
        val remaining = deadline.remainingMillis()
        return if (remaining == Long.MAX_VALUE) delayMillis else delayMillis.coerceAtMost(remaining.coerceAtLeast(1L))
    }

    // Wakes the network via the optional callback and gives it a moment to settle.
    private fun prepareNetworkRequest(operationName: String) {
        val callback = beforeNetworkRequest ?: return
        try {
            callback()
            // This 1000 ms settle is spent on every attempt, on top of the request timeout.
            Thread.sleep(NETWORK_WAKE_SETTLE_MS)
        } catch (interrupted: InterruptedException) {
            Thread.currentThread().interrupt()
            throw PreparationTimeoutException("prepare_timeout: interrupted before $operationName")
        } catch (error: Exception) {
            // Other callback failures are only logged, and the request still goes ahead.
            Log.w(TAG, "Network wake callback failed operation=$operationName error=${error.message}")
        }
    }

    /**
     * A missing or unparsable max_new_tokens or temperature falls back to 4096 or 1.0, and
     * audio_format falls back to wav.
     */
    @Throws(JSONException::class)
    private fun buildMimoPayload(hiddenTtsConfig: HiddenTtsConfig): JSONObject {
        val mergedStyle = buildStyleInstruction(hiddenTtsConfig.stylePrompt)
        val maxTokens = hiddenTtsConfig.ttsParams["max_new_tokens"]?.toIntOrNull() ?: 4096
        val temperature = hiddenTtsConfig.ttsParams["temperature"]?.toDoubleOrNull() ?: 1.0
        return JSONObject()
            .put("model", hiddenTtsConfig.model)
            .put("speaker", hiddenTtsConfig.speaker)
            .put("styleInstruction", mergedStyle)
            .put("audioFormat", hiddenTtsConfig.ttsParams["audio_format"] ?: "wav")
            .put("maxTokens", maxTokens)
            .put("temperature", temperature)
    }

    /**
     * Values in ttsParams override speaker and stylePrompt; languageType defaults to Chinese.
     */
    @Throws(JSONException::class)
    private fun buildQwen3Payload(hiddenTtsConfig: HiddenTtsConfig): JSONObject {
        val voice = hiddenTtsConfig.ttsParams["voice"] ?: hiddenTtsConfig.speaker
        val instructions = hiddenTtsConfig.ttsParams["instructions"] ?: hiddenTtsConfig.stylePrompt
        // toBooleanStrictOrNull accepts only the exact strings "true" and "false", so "True" or
        // "yes" yield false.
        val optimize = hiddenTtsConfig.ttsParams["optimizeInstructions"]?.toBooleanStrictOrNull() ?: false
        val languageType = hiddenTtsConfig.ttsParams["languageType"] ?: "Chinese"
        return JSONObject()
            .put("model", hiddenTtsConfig.model)
            .put("voice", voice)
            .put("instructions", instructions)
            .put("optimizeInstructions", optimize)
            .put("languageType", languageType)
    }

    /**
     * A sampleRate that is missing or not an integer becomes 24000, and format defaults to wav.
     */
    @Throws(JSONException::class)
    private fun buildCosyVoicePayload(hiddenTtsConfig: HiddenTtsConfig): JSONObject {
        val voice = hiddenTtsConfig.ttsParams["voice"] ?: hiddenTtsConfig.speaker
        val sampleRate = hiddenTtsConfig.ttsParams["sampleRate"]?.toIntOrNull() ?: 24000
        val format = hiddenTtsConfig.ttsParams["format"] ?: "wav"
        return JSONObject()
            .put("model", hiddenTtsConfig.model)
            .put("voice", voice)
            .put("sampleRate", sampleRate)
            .put("format", format)
    }

    /**
     * Only the mimo block uses this wrapped prompt; qwen3 sends stylePrompt unwrapped and
     * cosyvoice sends none.
     */
    private fun buildStyleInstruction(stylePrompt: String): String =
        "Read the assistant text in Chinese. Style: $stylePrompt. Return audio only."

    /**
     * Logs the text length rather than the text itself, as space-separated key=value pairs.
     */
    private fun buildRequestDiagnostic(voicePreset: VoicePreset, text: String, segmentNumber: Int): String {
        val hiddenTtsConfig = voicePreset.hiddenTtsConfig
        return listOf(
            "voiceId=${voicePreset.id}",
            "provider=${hiddenTtsConfig.provider}",
            "model=${hiddenTtsConfig.model}",
            "speaker=${hiddenTtsConfig.speaker}",
            "partIndex=$segmentNumber",
            "textLength=${text.length}",
        ).joinToString(" ")
    }

    companion object {
        const val TAG = "MorningTalk"
        const val CLOUD_TTS_MAX_ATTEMPTS_WITHOUT_DEADLINE = 2
        const val CLOUD_TTS_INITIAL_RETRY_DELAY_MS = 1000L
        const val CLOUD_TTS_MAX_RETRY_DELAY_MS = 8000L
        const val CLOUD_TTS_MIN_RETRY_BUDGET_MS = 1500L
        const val CLOUD_TTS_REQUEST_TIMEOUT_MS = 75_000
        const val CLOUD_TTS_WALL_CLOCK_GRACE_MS = 5000
        const val CLOUD_GATEWAY_CONNECT_TIMEOUT_MS = 8000
        const val NETWORK_WAKE_SETTLE_MS = 1_000L
    }
}

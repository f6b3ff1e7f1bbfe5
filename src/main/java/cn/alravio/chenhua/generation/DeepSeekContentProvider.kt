/*
 * Builds a spoken script by collecting web context, turning it into prompts, sending one
 * chat-completion request and parsing the JSON reply. generate runs these steps in a fixed order.
 * First it builds an optional search provider and collects context sized to the target playback
 * time. Then it builds the system and user prompts, checks the text key, calls callDeepSeek and
 * parses the result. Errors surface as IllegalStateException. A parser fallback result is
 * rejected, not returned. The returned script is tagged with the parse method and the collector's
 * warnings and summary.
 */
package cn.alravio.chenhua.generation

import android.content.Context

import cn.alravio.chenhua.MorningPrepConfig
import cn.alravio.chenhua.catalog.VoicePreset
import cn.alravio.chenhua.security.ApiKeyStore

import org.json.JSONArray
import org.json.JSONObject

class DeepSeekContentProvider(
    private val apiKeyStore: ApiKeyStore,
    private val appContext: Context,
    private val httpClient: JsonHttpClient = JsonHttpClient(),
) : ContentProvider {

    override fun generate(
        config: MorningPrepConfig,
        voicePreset: VoicePreset,
        targetPlaybackMillis: Long,
        trace: GenerationTrace?,
        deadline: GenerationDeadline,
    ): GeneratedScript {
        val tavilyKey = apiKeyStore.loadTavilyKey()
        // A blank search key leaves searchProvider null, so collection goes ahead without search
        // instead of failing.
        val searchProvider = tavilyKey.takeIf { it.isNotBlank() }?.let {
            AndroidSearchProvider(it, httpClient)
        }
        val contentCollector = AndroidContentContextCollector(
            context = appContext.applicationContext,
            searchProvider = searchProvider,
        )
        val webPreference = WebContentPreference.fromMorningPrepConfig(config)
        // Context collection runs before the text key is checked at the step below, so a missing
        // key is only reported after this work is done.
        val collected = contentCollector.collect(webPreference, targetPlaybackMillis)

        val promptSpecStore = PromptSpecStore(appContext)
        val systemPrompt = WebPromptPort.buildSystemPrompt(
            morningSpec = promptSpecStore.morningSpec,
            targetDurationSeconds = webPreference.targetDurationSeconds,
            ttsProvider = voicePreset.hiddenTtsConfig.provider,
        )
        val userMessage = WebPromptPort.buildUserMessage(
            context = collected.context,
            preference = webPreference,
        )

        val apiKey = apiKeyStore.loadDeepSeekKey()
        if (apiKey.isBlank()) {
            throw IllegalStateException("云端文本 Key 未配置")
        }

        // Failures from the request, including the empty-content check inside callDeepSeek, are
        // rewrapped with the original as cause, so callers see one exception type.
        val responseContent = try {
            callDeepSeek(apiKey, systemPrompt, userMessage, deadline)
        } catch (error: Exception) {
            throw IllegalStateException("云端文本调用失败: ${error.message ?: "unknown"}", error)
        }

        val parsed = WebScriptParser.parseResponseDebug(responseContent)
        // A "fallback" parse is treated as malformed output and raised rather than returned as a
        // degraded script.
        if (parsed.method == "fallback") {
            throw IllegalStateException("云端脚本格式异常")
        }

        // 填充来源信息
        return parsed.script.copy(
            parseMethod = parsed.method,
            warnings = collected.warnings,
            contextSummary = collected.summary,
        )
    }

    private fun callDeepSeek(
        apiKey: String,
        systemPrompt: String,
        userMessage: String,
        deadline: GenerationDeadline,
    ): String {
        // json_object asks for a JSON reply that WebScriptParser can read, and stream=false makes
        // the whole reply arrive in one response body.
        val body = JSONObject()
            .put("model", MODEL)
            .put(
                "messages",
                JSONArray()
                    .put(
                        JSONObject()
                            .put("role", "system")
                            .put("content", systemPrompt),
                    )
                    .put(
                        JSONObject()
                            .put("role", "user")
                            .put("content", userMessage),
                    ),
            )
            .put("response_format", JSONObject().put("type", "json_object"))
            .put("thinking", JSONObject().put("type", "enabled"))
            .put("temperature", 0.8)
            .put("max_tokens", 8192)
            .put("stream", false)

        // For example, with 45 s left the timeout is 45 000 ms; with 200 ms or a negative
        // remainder it is still 1 000 ms, so the request can run past the deadline by up to a
        // second.
        val response = httpClient.postJson(
            url = CHAT_COMPLETIONS_URL,
            body = body,
            headers = mapOf("Authorization" to "Bearer $apiKey"),
            // At most two minutes, and no longer than the caller's deadline leaves (1 s at least).
            timeoutMillis = deadline.remainingMillis().coerceIn(1_000L, 120_000L).toInt(),
        )

        // Only the first choice is read; a missing choices array, message or content all collapse
        // to an empty string and are rejected as blank.
        val choices = response.optJSONArray("choices")
        val first = choices?.optJSONObject(0)
        val message = first?.optJSONObject("message")
        val content = message?.optString("content").orEmpty().trim()

        if (content.isBlank()) {
            throw IllegalStateException("云端文本返回空内容")
        }
        return content
    }

    private companion object {
        const val CHAT_COMPLETIONS_URL = "https://api.deepseek.com/v1/chat/completions"
        const val MODEL = "deepseek-v4-pro"
    }
}

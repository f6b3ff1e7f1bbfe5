/*
 * Fetches a topic summary from the cloud gateway's search endpoint and turns the JSON reply into
 * an AndroidSearchResult. fetch posts the query and then branches on the reply. A reply without
 * ok=true goes to failureFromGateway. A missing result, or one with no content, gives status
 * "empty". A usable result becomes an ordered map of the answer, up to three headlines and source
 * metadata. Any thrown exception becomes a failure whose status is the code that gatewayErrorCode
 * finds in the message, and every path reports the time elapsed since the call began.
 */
package cn.alravio.chenhua.generation

import android.util.Log
import org.json.JSONObject

class CloudSearchProvider(
    private val gateway: CloudGatewayConfig,
    private val httpClient: JsonHttpClient = JsonHttpClient()
) : SearchProvider {
    override fun fetch(topic: WebTopic, queryOverride: String?): AndroidSearchResult {
        // An explicit override wins; otherwise the topic's search query is used, falling back to
        // its label when that query is blank.
        val query = queryOverride ?: topic.searchQuery.ifBlank { topic.label }
        val startedAt = System.currentTimeMillis()
        Log.d(TAG, "Cloud search started: topic=${topic.id} query=$query")
        return try {
            val response = httpClient.postJson(
                url = "${gateway.normalizedBaseUrl()}/v1/search/query",
                body = JSONObject()
                    .put("topicId", topic.id)
                    .put("topicLabel", topic.label)
                    .put("query", query)
                    .put("country", "china"),
                headers = cloudGatewayHeaders(gateway),
                connectTimeoutMillis = CLOUD_GATEWAY_CONNECT_TIMEOUT_MS,
                readTimeoutMillis = SEARCH_READ_TIMEOUT_MS,
                timeoutMillis = SEARCH_READ_TIMEOUT_MS
            )
            // A reply with no ok field counts as a gateway failure.
            if (!response.optBoolean("ok", false)) {
                Log.w(TAG, "Cloud search gateway error: topic=${topic.id} elapsedMs=${System.currentTimeMillis() - startedAt}")
                return failureFromGateway(topic, response, startedAt)
            }
            val result = response.optJSONObject("result")
                ?: run {
                    Log.w(TAG, "Cloud search empty result: topic=${topic.id} elapsedMs=${System.currentTimeMillis() - startedAt}")
                    return AndroidSearchResult(
                        data = null,
                        status = "empty",
                        warning = "cloud search failed: empty result",
                        elapsedMs = System.currentTimeMillis() - startedAt
                    )
                }
            val answer = result.optString("answer", "").trim()
            val headlinesArray = result.optJSONArray("headlines")
            val headlines = buildList {
                if (headlinesArray != null) {
                    // This keeps at most the first three entries, trimmed, and drops blank ones,
                    // so ["a", " ", "b", "c"] yields ["a", "b"] because the blank entry still uses
                    // one of the three slots.
                    for (i in 0 until minOf(headlinesArray.length(), 3)) {
                        val item = headlinesArray.optString(i).trim()
                        if (item.isNotBlank()) add(item)
                    }
                }
            }
            // When the gateway omits source_count, this defaults to the number of headlines kept.
            val sourceCount = result.optInt("source_count", headlines.size)
            // A result needs a non-blank answer or at least one headline; otherwise it is reported
            // as empty with a localized warning.
            if (answer.isBlank() && headlines.isEmpty()) {
                Log.w(TAG, "Cloud search no content: topic=${topic.id} elapsedMs=${System.currentTimeMillis() - startedAt}")
                return AndroidSearchResult(
                    data = null,
                    status = "empty",
                    warning = "[${topic.label}] 云端搜索无结果",
                    elapsedMs = System.currentTimeMillis() - startedAt
                )
            }
            // The map keeps insertion order, and each field echoed by the gateway falls back to
            // the local value when absent.
            val item = linkedMapOf<String, Any>(
                "query" to result.optString("query", query),
                "topic_id" to result.optString("topic_id", topic.id),
                "topic_label" to result.optString("topic_label", topic.label),
                "answer" to answer,
                "headlines" to headlines,
                "source_count" to sourceCount,
                "country" to result.optString("country", "china")
            )
            Log.d(TAG, "Cloud search completed: topic=${topic.id} elapsedMs=${System.currentTimeMillis() - startedAt} sources=$sourceCount")
            AndroidSearchResult(
                data = item,
                status = "success",
                elapsedMs = System.currentTimeMillis() - startedAt
            )
        } catch (e: Exception) {
            val elapsedMs = System.currentTimeMillis() - startedAt
            val raw = e.message ?: "unknown"
            // A message containing "code":"rate_limited" gives status rate_limited and a short
            // warning; with no code, the status is "failed" and the raw message goes into the
            // warning.
            val code = gatewayErrorCode(raw) ?: "failed"
            val safeFailure = if (code == "failed") {
                "cloud search failed: $raw"
            } else {
                "[${topic.label}] cloud search failed: $code"
            }
            Log.w(TAG, "Cloud search failed: topic=${topic.id} elapsedMs=$elapsedMs code=$code raw=$raw")
            AndroidSearchResult(
                data = null,
                status = code,
                warning = safeFailure,
                elapsedMs = elapsedMs
            )
        }
    }

    private fun failureFromGateway(topic: WebTopic, response: JSONObject, started: Long): AndroidSearchResult {
        val error = response.optJSONObject("error")
        // A blank or absent code or message falls back to cloud_error or the generic text.
        val code = error?.optString("code")?.ifBlank { null } ?: "cloud_error"
        val message = error?.optString("message")?.ifBlank { null } ?: "Cloud search failed"
        return AndroidSearchResult(
            data = null,
            status = code,
            warning = "[${topic.label}] cloud search failed: $code: $message",
            elapsedMs = System.currentTimeMillis() - started
        )
    }

    // Pulls the "code" value out of a JSON error body embedded in an exception message.
    private fun gatewayErrorCode(message: String): String? {
        // Only the first match is returned, and a code value containing an escaped quote is cut at
        // that quote.
        val regex = Regex("\"code\"\\s*:\\s*\"([^\"]+)\"")
        return regex.find(message)?.groupValues?.getOrNull(1)
    }

    private companion object {
        const val TAG = "MorningTalk"
        const val CLOUD_GATEWAY_CONNECT_TIMEOUT_MS = 8_000
        const val SEARCH_READ_TIMEOUT_MS = 8_000
    }
}

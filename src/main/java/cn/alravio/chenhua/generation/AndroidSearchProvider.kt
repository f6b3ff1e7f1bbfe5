/*
 * Runs a web search for a WebTopic through the Tavily search API and condenses the reply into an
 * AndroidSearchResult. The query is taken from the explicit override first, then the topic's
 * non-blank search query, then its label. A reply with an answer or at least one titled result
 * becomes success, with a map of query, label, answer, up to three headlines and the raw result
 * count. A missing key, a reply with no usable content and any Exception map to no_key, empty and
 * failed.
 */
package cn.alravio.chenhua.generation

import org.json.JSONObject

/**
 * Tavily 联网搜索 Provider。
 *
 * - Tavily API endpoint: https://api.tavily.com/search
 * - payload: query, search_depth="basic", max_results=3, include_answer="basic",
 *            time_range="day", country="china"
 * - 鉴权通过 Bearer header 传递
 */
class AndroidSearchProvider(
    private val tavilyApiKey: String,
    private val httpClient: JsonHttpClient = JsonHttpClient()
) : SearchProvider {

    override fun fetch(topic: WebTopic, queryOverride: String?): AndroidSearchResult {
        // A blank key returns before the payload is built, so no request is sent without
        // credentials.
        if (tavilyApiKey.isBlank()) {
            return AndroidSearchResult(null, "no_key", "联网检索 Key 未配置")
        }

        // A non-null but empty override is still used as is; only the topic's own query is checked
        // for blankness.
        val searchQuery = queryOverride
            ?: topic.searchQuery?.takeIf { it.isNotBlank() }
            ?: topic.label

        val payload = JSONObject()
            .put("query", searchQuery)
            .put("search_depth", "basic")
            .put("max_results", 3)
            .put("include_answer", "basic")
            .put("time_range", "day")
            .put("country", "china")

        return try {
            val result = httpClient.postJson(
                TAVILY_SEARCH_URL,
                payload,
                mapOf(
                    "Content-Type" to "application/json; charset=utf-8",
                    "Authorization" to "Bearer $tavilyApiKey"
                ),
                10000
            )
            val answer = result.optString("answer", "").trim()
            val resultsArr = result.optJSONArray("results")
            val headlines = mutableListOf<String>()
            if (resultsArr != null) {
                // At most the first three entries are read, and entries without a title are
                // skipped, so headlines can be shorter than the results list.
                for (i in 0 until minOf(resultsArr.length(), 3)) {
                    val item = resultsArr.optJSONObject(i)
                    val title = item?.optString("title", "")?.trim().orEmpty()
                    if (title.isNotEmpty()) headlines.add(title)
                }
            }
            // Counts every returned entry, not only those that gave a headline; for example, five
            // results with two titled ones give source_count 5 and two headlines.
            val sourceCount = resultsArr?.length() ?: 0
            if (answer.isEmpty() && headlines.isEmpty()) {
                AndroidSearchResult(null, "empty", "[${topic.label}] 搜索无结果")
            } else {
                AndroidSearchResult(
                    data = linkedMapOf(
                        "query" to searchQuery,
                        "topic_label" to topic.label,
                        "answer" to answer,
                        "headlines" to headlines,
                        "source_count" to sourceCount
                    ),
                    status = "success"
                )
            }
        } catch (exc: Exception) {
            // The exception message is interpolated directly, so the warning reads null when the
            // exception carries no message.
            AndroidSearchResult(null, "failed", "[${topic.label}] 搜索失败: ${exc.message}")
        }
    }

    private companion object {
        const val TAVILY_SEARCH_URL = "https://api.tavily.com/search"
    }
}

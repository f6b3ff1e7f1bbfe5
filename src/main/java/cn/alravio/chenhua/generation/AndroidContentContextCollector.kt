/*
 * Gathers the context that a generation step draws on: location, weather, calendar events, web
 * search results and the target playback time. Each one is added to a single keyed map only when
 * the selected topics call for it. Location is resolved first because its city feeds both the
 * weather lookup and focused search queries. Search topics then run on a small thread pool under
 * one shared time budget. Each source adds a short summary segment and may add a warning, and the
 * time segment is put in front before the segments are joined into one summary line.
 */
package cn.alravio.chenhua.generation

import android.content.Context
import java.util.Calendar
import java.util.Locale
import java.util.concurrent.Callable
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

class AndroidContentContextCollector(
    context: Context,
    private val locationSource: AndroidLocationSource = AndroidLocationSource(),
    private val weatherSource: AndroidWeatherSource = AndroidWeatherSource(),
    private val calendarSource: AndroidCalendarSource = AndroidCalendarSource(context.applicationContext),
    private val searchProvider: SearchProvider? = null,
) {
    /**
     * Returns the keyed context map, the joined summary and the collected warnings. When
     * allowNetworkContext is false, weather and search are skipped, and location is resolved only
     * if the preference names one.
     */
    fun collect(
        preference: WebContentPreference,
        targetPlaybackMillis: Long,
        allowNetworkContext: Boolean = true,
    ): CollectedAndroidContext {
        val context = LinkedHashMap<String, Any>()
        val segments = mutableListOf<String>()
        val warnings = mutableListOf<String>()
        // Topic ids that are not in the catalog are dropped without a warning.
        val selectedTopics = preference.topics.mapNotNull { WebTopicCatalog.topics[it] }

        // ── Location ──────────────────────────────────────────────────────
        val needsLocationTopics = allowNetworkContext && selectedTopics.any {
            it.needsLocation && (it.category == "local" || preference.searchCoherence == "focused")
        }
        // Weather needs a city, so a weather topic also forces location resolution. A location
        // given in the preference is resolved even when network context is disallowed.
        val needsLocation = needsLocationTopics || (allowNetworkContext && selectedTopics.any { it.source == "weather" }) ||
            preference.location != null
        var locationData: Map<String, Any?>? = null
        if (needsLocation) {
            locationSource.resolve(preference.location).also { result ->
                result.warning?.takeIf { it.isNotBlank() }?.let { warnings += it }
                locationData = result.data
                if (result.data != null) {
                    context["location"] = result.data
                    segments += result.data["city"]?.toString()?.takeIf { it.isNotBlank() }?.let { "位置 $it" } ?: "位置已注入"
                } else {
                    segments += "位置未注入"
                }
            }
        }

        // ── Weather ───────────────────────────────────────────────────────
        if (allowNetworkContext && selectedTopics.any { it.source == "weather" }) {
            // When no city was resolved, the weather source receives an empty string.
            weatherSource.fetch(locationData?.get("city")?.toString().orEmpty()).also { result ->
                result.warning?.takeIf { it.isNotBlank() }?.let { warnings += it }
                if (result.data != null) {
                    context["weather"] = result.data
                    val detail = result.data["description"]?.toString()?.takeIf { it.isNotBlank() }
                    segments += if (detail == null) "天气已注入" else "天气已注入($detail)"
                } else {
                    segments += "天气未注入"
                }
            }
        }

        // ── Calendar ──────────────────────────────────────────────────────
        val calendarTopicIds = selectedTopics.filter { it.source == "calendar" }.map { it.id }
        if (calendarTopicIds.isNotEmpty()) {
            // Calendar data is stored under its key whatever the status, including a permission
            // denial; only the summary segment changes with the status.
            calendarSource.fetch(targetPlaybackMillis, calendarTopicIds).also { result ->
                context["calendar"] = result.data
                result.warning?.takeIf { it.isNotBlank() }?.let { warnings += it }
                segments += when (result.status) {
                    "success" -> "日历 ${result.eventCount} 项"
                    "permission_denied" -> "日历未授权"
                    else -> "日历无事项"
                }
            }
        }

        // ── Search (parallel with 18s hard timeout) ──────────────────────
        val searchTopics = selectedTopics.filter { it.category == "search" }
        if (allowNetworkContext && searchTopics.isNotEmpty() && searchProvider != null) {
            // A blank city counts as absent, so no focused query is built for it.
            val city = locationData?.get("city")?.toString()?.takeIf { it.isNotBlank() }
            val executor = Executors.newFixedThreadPool(SEARCH_MAX_CONCURRENCY)
            try {
                val tasks = searchTopics.mapIndexed { index, topic ->
                    Callable {
                        // For a focused preference, a location-bound topic and a known city, the
                        // query is the city, a space, then the topic's search query, or its label
                        // if that query is blank. Otherwise null is passed to the provider.
                        val focusedQuery = if (
                            preference.searchCoherence == "focused" && topic.needsLocation && city != null
                        ) {
                            "$city ${topic.searchQuery.ifBlank { topic.label }}"
                        } else {
                            null
                        }
                        // Each task returns its topic index with its result so the result can be
                        // matched back to searchTopics.
                        index to searchProvider.fetch(topic, focusedQuery)
                    }
                }
                val resultByIndex = mutableMapOf<Int, AndroidSearchResult>()
                // invokeAll blocks until every task ends or the budget elapses, cancels any task
                // still running, and returns the futures in task order, so a list index equals a
                // topic index.
                val completed = executor.invokeAll(tasks, SEARCH_BUDGET_MS, TimeUnit.MILLISECONDS)
                completed.forEachIndexed { index, future ->
                    if (future.isDone && !future.isCancelled) {
                        try {
                            val (resultIndex, result) = future.get()
                            resultByIndex[resultIndex] = result
                        } catch (e: Exception) {
                            // A failed search falls back to the timeout entry below
                        }
                    }
                    // A task that was cancelled, threw, or produced no entry gets a timeout result
                    // here, so every index ends up with an entry.
                    if (index !in resultByIndex) {
                        val topic = searchTopics[index]
                        resultByIndex[index] = AndroidSearchResult(
                            null,
                            "timeout",
                            "[${topic.label}] 搜索超时",
                        )
                    }
                }
                // Walks the topics in their original order, so context keys, segments and warnings
                // follow the topic list rather than completion order.
                for (i in searchTopics.indices) {
                    val topic = searchTopics[i]
                    val result = resultByIndex[i] ?: AndroidSearchResult(
                        null,
                        "cancelled",
                        "[${topic.label}] 搜索被取消",
                    )
                    result.warning?.takeIf { it.isNotBlank() }?.let { warnings += it }
                    if (result.data != null) {
                        context["search_${topic.id}"] = result.data
                        segments += "${topic.label}已注入"
                    } else {
                        segments += "${topic.label}未获取"
                    }
                }
            } finally {
                // Interrupts any search thread still running after the budget, so the pool does
                // not outlive the call.
                executor.shutdownNow()
            }
        }

        // ── Time context ──────────────────────────────────────────────────
        val timeSummary = "目标 ${formatTime(targetPlaybackMillis)}"
        // Inserted at position 0 so the summary always starts with the target time.
        segments.add(0, timeSummary)
        context["time"] = buildTimeContext(targetPlaybackMillis)

        val summary = "素材：${segments.ifEmpty { listOf("时间已注入") }.joinToString(" · ")}"
        return CollectedAndroidContext(
            context,
            summary,
            warnings,
        )
    }

    private fun buildTimeContext(targetPlaybackMillis: Long): Map<String, String> {
        // Uses the default time zone, so the same millis can give a different hour under another
        // device setting.
        val calendar = Calendar.getInstance().apply { timeInMillis = targetPlaybackMillis }
        val hour = calendar.get(Calendar.HOUR_OF_DAY)
        val minute = calendar.get(Calendar.MINUTE)
        // DAY_OF_WEEK runs from Sunday=1 to Saturday=7. Adding 5 and taking mod 7 maps Monday (2)
        // to 0 and Sunday (1) to 6, which matches the Monday-first list.
        val weekday = WEEKDAY_ZH[(calendar.get(Calendar.DAY_OF_WEEK) + 5) % 7]
        // The ranges are inclusive and together cover hours 0 to 23.
        val greeting = HOUR_GREETINGS.firstOrNull { hour in it.startHour..it.endHour }?.greeting ?: "早上好"
        return mapOf(
            "current_time" to String.format(Locale.getDefault(), "%02d:%02d", hour, minute),
            "weekday" to weekday,
            "greeting" to greeting,
            "holiday" to "",
        )
    }

    private fun formatTime(value: Long): String {
        return Calendar.getInstance().apply { timeInMillis = value }.let {
            String.format(
                Locale.getDefault(),
                "%02d:%02d",
                it.get(Calendar.HOUR_OF_DAY),
                it.get(Calendar.MINUTE),
            )
        }
    }

    private companion object {
        val WEEKDAY_ZH = listOf("星期一", "星期二", "星期三", "星期四", "星期五", "星期六", "星期日")
        val HOUR_GREETINGS = listOf(
            GreetingRange(0, 5, "凌晨好"),
            GreetingRange(6, 8, "早上好"),
            GreetingRange(9, 11, "上午好"),
            GreetingRange(12, 13, "中午好"),
            GreetingRange(14, 17, "下午好"),
            GreetingRange(18, 21, "晚上好"),
            GreetingRange(22, 23, "夜深了"),
        )
        /**
         * The total wall-clock budget for all search tasks together, not per task.
         */
        const val SEARCH_BUDGET_MS = 18_000L
        /**
         * At most this many searches run at once; any further topics wait in the queue and share
         * the same budget.
         */
        const val SEARCH_MAX_CONCURRENCY = 3
    }

    private data class GreetingRange(
        val startHour: Int,
        val endHour: Int,
        val greeting: String,
    )
}

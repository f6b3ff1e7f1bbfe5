/*
 * Holds the fixed set of selectable topics keyed by id and maps user or model input onto those
 * ids. Input is tried first as a lowercased id with hyphens turned into underscores, then as an
 * exact alias; anything else is dropped. Topics whose category is "search" carry a query text, and
 * hasSearchTopics checks a selection for them.
 */
package cn.alravio.chenhua.generation

/**
 * 网页端选题目录。
 */
object WebTopicCatalog {
    /**
     * linkedMapOf keeps this declaration order when the map is iterated.
     */
    val topics: Map<String, WebTopic> = linkedMapOf(
        "weather" to WebTopic("weather", "天气", "local", "weather", default = true, needsLocation = true),
        "schedule" to WebTopic("schedule", "日程", "local", "calendar", default = true),
        "todo" to WebTopic("todo", "待办提醒", "local", "calendar", default = true),
        "commute" to WebTopic("commute", "出门通勤", "local", "calendar"),
        "news" to WebTopic("news", "轻信息", "search", "search", "今天值得关注的简要新闻摘要", needsLocation = true),
        "tech_ai" to WebTopic("tech_ai", "科技/AI", "search", "search", "今天科技和人工智能领域重要动态"),
        "health" to WebTopic("health", "健康生活", "search", "search", "今天健康生活方式相关资讯"),
        "traffic" to WebTopic("traffic", "交通出行", "search", "search", "今天交通出行提醒", needsLocation = true)
    )

    private val topicAliases: Map<String, String> = mapOf(
        "天气" to "weather",
        "日程" to "schedule",
        "待办提醒" to "todo",
        "待办/提醒" to "todo",
        "提醒" to "todo",
        "新闻" to "news",
        "今日要闻" to "news",
        "轻信息" to "news",
        "出门通勤" to "commute",
        "出门/通勤" to "commute",
        "通勤" to "commute",
        "交通变化" to "traffic",
        "交通出行" to "traffic",
        "科技/AI" to "tech_ai",
        "科技" to "tech_ai",
        "AI" to "tech_ai",
        "techai" to "tech_ai",
        "健康生活" to "health"
    )

    /**
     * Alias lookup uses the trimmed text with its case kept: "AI" becomes "tech_ai" through the
     * alias, while " Tech-AI " matches as the id "tech_ai".
     */
    fun normalizeTopicId(value: String): String? {
        val raw = value.trim()
        if (raw.isBlank()) return null
        val lower = raw.lowercase().replace("-", "_")
        if (topics.containsKey(lower)) return lower
        return topicAliases[raw]
    }

    /**
     * Unknown values are dropped and duplicates removed, keeping the first order, e.g. ["天气",
     * "weather"] gives ["weather"].
     */
    fun normalizeTopicIds(values: Iterable<String>): List<String> {
        return values.mapNotNull(::normalizeTopicId).distinct()
    }

    /**
     * Normalises first, so aliases such as "新闻" count as search topics.
     */
    fun hasSearchTopics(topicIds: Iterable<String>): Boolean {
        return normalizeTopicIds(topicIds).any { id -> topics[id]?.category == "search" }
    }

    /**
     * An unknown id is returned unchanged as its own label.
     */
    fun labelFor(topicId: String): String = topics[topicId]?.label ?: topicId
}

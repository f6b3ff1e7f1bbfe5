package cn.alravio.chenhua.generation

/**
 * 网页端对话可生成的选题。
 */
data class WebTopic(
    val id: String,
    val label: String,
    val category: String,
    val source: String,
    val searchQuery: String = "",
    val default: Boolean = false,
    val needsLocation: Boolean = false,
    val llmEnhanceSearch: Boolean = false
)

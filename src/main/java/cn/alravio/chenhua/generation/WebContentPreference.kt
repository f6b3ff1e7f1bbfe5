/*
 * Holds the preferences used for web script generation and puts them in canonical form.
 * fromMorningPrepConfig maps a morning-prep config onto these fields and ends with normalized(),
 * so its result is always normalized.
 */
package cn.alravio.chenhua.generation

import cn.alravio.chenhua.MorningPrepConfig

data class WebContentPreference(
    val tone: String = "gentle",
    val targetDurationSeconds: Int = 150,
    val noUrging: Boolean = true,
    val enableSearch: Boolean = false,
    val topics: List<String> = emptyList(),
    val customRequest: String = "",
    val nickname: String = "",
    val language: String = "zh-CN",
    val searchCoherence: String = "broad",
    val broadListening: Boolean = false,
    val location: Map<String, String>? = null
) {
    /**
     * Returns a copy with search forced on when broad listening or any search topic is present.
     * Any coherence other than "focused" becomes "broad". Location values are trimmed and blank
     * ones dropped, and a map left empty becomes null, so {"city":"  "} gives null.
     */
    fun normalized(): WebContentPreference {
        val normalizedTopics = WebTopicCatalog.normalizeTopicIds(topics)
        return copy(
            enableSearch = enableSearch || broadListening || WebTopicCatalog.hasSearchTopics(normalizedTopics),
            topics = normalizedTopics,
            searchCoherence = searchCoherence.takeIf { it == "focused" } ?: "broad",
            location = location?.mapValues { it.value.trim() }?.filterValues { it.isNotBlank() }?.takeIf { it.isNotEmpty() }
        )
    }

    companion object {
        fun fromMorningPrepConfig(config: MorningPrepConfig): WebContentPreference =
            WebContentPreference(
                tone = when (config.scriptStyle) {
                    "brief" -> "light"
                    "focus" -> "focus"
                    else -> config.scriptStyle
                },
                targetDurationSeconds = config.targetDurationSeconds,
                topics = config.topics.toList(),
                customRequest = config.customRequest,
                searchCoherence = if (config.cityAware) "focused" else "broad",
                location = config.locationCity.trim().takeIf { it.isNotBlank() }?.let { mapOf("city" to it) }
            ).normalized()
    }
}

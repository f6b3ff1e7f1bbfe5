/*
 * Contract for fetching a search result for a web topic, with an optional query override.
 */
package cn.alravio.chenhua.generation

interface SearchProvider {
    fun fetch(topic: WebTopic, queryOverride: String? = null): AndroidSearchResult
}

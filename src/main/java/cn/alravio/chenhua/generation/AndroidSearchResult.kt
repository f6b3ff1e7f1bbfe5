/*
 * Holds one search outcome; elapsedMs stays zero unless a caller sets it.
 */
package cn.alravio.chenhua.generation

data class AndroidSearchResult(
    val data: Map<String, Any?>?,
    val status: String,
    val warning: String = "",
    val elapsedMs: Long = 0L
)

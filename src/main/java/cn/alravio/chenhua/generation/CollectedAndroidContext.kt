/*
 * Holds collected context values with a readable summary and optional warnings, which are empty by
 * default.
 */
package cn.alravio.chenhua.generation

data class CollectedAndroidContext(
    val context: Map<String, Any>,
    val summary: String,
    val warnings: List<String> = emptyList(),
)

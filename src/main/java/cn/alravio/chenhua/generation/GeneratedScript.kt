/*
 * Holds a generated script's segments and rebuilds its summary line and full text on each read.
 */
package cn.alravio.chenhua.generation

data class GeneratedScript(
    val title: String,
    val deliveryNote: String,
    val segments: List<GeneratedScriptSegment>,
    val parseMethod: String = "normal",
    val warnings: List<String> = emptyList(),
    val contextSummary: String = "",
) {
    val summary: String
        get() {
            // Only the first warning appears, however many the list holds.
            val warningSuffix = if (warnings.isNotEmpty()) " · ${warnings.first()}" else ""
            return "$title · ${segments.size} 段 · $parseMethod$warningSuffix"
        }

    val fullText: String
        get() = segments.joinToString("\n\n") { it.normalizedText() }
}

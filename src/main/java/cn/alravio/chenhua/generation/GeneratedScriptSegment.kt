/*
 * One script segment with tone, pause and emphasis; its text is read trimmed.
 */
package cn.alravio.chenhua.generation

data class GeneratedScriptSegment(
    val text: String,
    val tone: String = "warm",
    val pauseAfterMs: Int = 650,
    val emphasis: List<String> = emptyList(),
) {
    fun normalizedText(): String = text.trim()
}

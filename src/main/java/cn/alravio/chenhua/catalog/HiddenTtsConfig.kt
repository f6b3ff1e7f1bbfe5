/*
 * Speech settings for one voice; audioFlow defaults to morning_three_part and ttsParams to an
 * empty map.
 */
package cn.alravio.chenhua.catalog

data class HiddenTtsConfig(
    val provider: String,
    val model: String,
    val speaker: String,
    val stylePrompt: String,
    val audioFlow: String = "morning_three_part",
    val ttsParams: Map<String, String> = emptyMap(),
)

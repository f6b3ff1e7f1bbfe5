/*
 * Bundles a voice's display text, preview audio resource and hidden speech settings.
 */
package cn.alravio.chenhua.catalog

data class VoicePreset(
    val id: String,
    val name: String,
    val description: String,
    val previewResId: Int,
    val defaultTopicHint: String,
    val hiddenTtsConfig: HiddenTtsConfig
)

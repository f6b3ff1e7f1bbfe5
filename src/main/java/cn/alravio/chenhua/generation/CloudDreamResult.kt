/*
 * Bundles the outcome of a cloud dream request: an optional script, intention map, provider and
 * error details, and TTS parts.
 */
package cn.alravio.chenhua.generation

data class CloudDreamResult(
    val script: GeneratedScript?,
    val dreamIntention: Map<String, String>,
    val provider: String,
    val providerError: String?,
    val contextSummary: String,
    val renderedPromptHash: String = "",
    val ttsParts: List<CloudDreamTtsPart> = emptyList(),
)

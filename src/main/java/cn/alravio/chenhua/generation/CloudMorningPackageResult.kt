package cn.alravio.chenhua.generation

/**
 * 云端返回结果包。
 *
 * - [script] 为结构化播报日稿，可为空。
 * - [provider] 为本次使用的模型标识。
 * - [providerError] 为云端错误信息，可为空。
 * - [contextSummary] 为本次调用的上下文摘要。
 * - [ttsParts] 为 TTS 音频分段，默认为空列表。
 */
data class CloudMorningPackageResult(
    val script: GeneratedScript?,
    val provider: String,
    val providerError: String?,
    val contextSummary: String,
    val ttsParts: List<CloudMorningTtsPart> = emptyList()
)

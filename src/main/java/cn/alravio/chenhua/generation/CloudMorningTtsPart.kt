package cn.alravio.chenhua.generation

/**
 * 单段 TTS 音频。
 */
data class CloudMorningTtsPart(
    val partIndex: Int,
    val audioBytes: ByteArray,
    val format: String
)

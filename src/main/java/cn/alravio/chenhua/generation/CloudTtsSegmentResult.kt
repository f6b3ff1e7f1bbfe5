/*
 * Carries one cloud speech segment's WAV bytes plus a provider metadata summary.
 */
package cn.alravio.chenhua.generation

/**
 * Generated equals and hashCode treat wavBytes by array reference, not content.
 */
data class CloudTtsSegmentResult(
    val wavBytes: ByteArray,
    val providerMetaSummary: String
)

/*
 * Holds one synthesized audio segment: its position in the sequence, its raw bytes and a format
 * label.
 */
package cn.alravio.chenhua.generation

data class CloudDreamTtsPart(
    val partIndex: Int,
    val audioBytes: ByteArray,
    val format: String,
)

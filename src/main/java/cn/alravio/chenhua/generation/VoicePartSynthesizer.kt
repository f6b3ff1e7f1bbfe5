/*
 * Single-method contract turning one numbered text segment into bytes, possibly throwing
 * JSONException.
 */
package cn.alravio.chenhua.generation

import org.json.JSONException

fun interface VoicePartSynthesizer {
    @Throws(JSONException::class)
    fun synthesizeSegment(
        text: String,
        segmentNumber: Int,
        deadline: GenerationDeadline
    ): ByteArray
}

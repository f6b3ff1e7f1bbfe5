/*
 * Adapts CloudTtsSegmentClient to VoicePartSynthesizer by fixing one voice preset and forwarding
 * the text, segment number and deadline on each call.
 */
package cn.alravio.chenhua.generation

import cn.alravio.chenhua.catalog.VoicePreset

class CloudVoicePartSynthesizer(
    private val client: CloudTtsSegmentClient,
    private val voicePreset: VoicePreset,
) : VoicePartSynthesizer {
    override fun synthesizeSegment(text: String, segmentNumber: Int, deadline: GenerationDeadline): ByteArray =
        client.synthesizeSegment(text, voicePreset, segmentNumber, deadline)
}

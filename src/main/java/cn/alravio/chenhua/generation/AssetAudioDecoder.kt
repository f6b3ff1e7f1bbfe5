/*
 * Decodes an audio asset or file into float samples. decode copies the asset into the cache
 * directory and hands the copy to decodeFile. decodeFile feeds MediaExtractor samples through a
 * MediaCodec decoder, collects the output bytes, and converts each little-endian 16-bit value to a
 * float. It uses the first track whose MIME type starts with audio/. Sample rate and channel count
 * come from the last format the codec reported, or from the track format if it reported none. The
 * extractor and codec are released in finally whether decoding succeeds or throws.
 */
package cn.alravio.chenhua.generation

import android.content.Context
import android.media.AudioFormat
import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import java.io.ByteArrayOutputStream
import java.io.File

class AssetAudioDecoder(private val context: Context) {
    fun decode(assetPath: String): PcmAudio {
        val file = copyAssetToCache(assetPath)
        return decodeFile(file)
    }

    private fun copyAssetToCache(assetPath: String): File {
        // Every character other than a letter, digit, dot, underscore or hyphen becomes an
        // underscore, so "sounds/rain.ogg" maps to the single flat name
        // decoded_asset_sounds_rain.ogg.
        val safeName = assetPath.replace(Regex("[^A-Za-z0-9._-]"), "_")
        val output = File(context.cacheDir, "decoded_asset_$safeName")
        // The cache copy is overwritten on each call, and this class never deletes it.
        context.assets.open(assetPath).use { input ->
            output.outputStream().use { stream -> input.copyTo(stream) }
        }
        return output
    }

    fun decodeFile(file: File): PcmAudio {
        val extractor = MediaExtractor()
        var codec: MediaCodec? = null
        try {
            extractor.setDataSource(file.absolutePath)
            val trackIndex = selectAudioTrack(extractor)
            // selectAudioTrack returns -1 when no track qualifies, so require then throws
            // IllegalArgumentException.
            require(trackIndex >= 0) { "${file.name} has no audio track" }
            extractor.selectTrack(trackIndex)
            val inputFormat = extractor.getTrackFormat(trackIndex)
            val mime = inputFormat.getString(MediaFormat.KEY_MIME)
                ?: throw IllegalArgumentException("${file.name} audio track has no MIME type")
            codec = MediaCodec.createDecoderByType(mime)
            // A null surface and flags 0 configure a plain decoder whose output is read back from
            // byte buffers.
            codec.configure(inputFormat, null, null, 0)
            codec.start()

            val output = ByteArrayOutputStream()
            val bufferInfo = MediaCodec.BufferInfo()
            var sawInputEos = false
            var sawOutputEos = false
            var format = inputFormat

            // Each pass both feeds input and drains output, waiting up to TIMEOUT_US per dequeue.
            // Negative output indices other than a format change are ignored, so the loop ends
            // only when an output buffer carries END_OF_STREAM.
            while (!sawOutputEos) {
                if (!sawInputEos) {
                    val inputIndex = codec.dequeueInputBuffer(TIMEOUT_US)
                    if (inputIndex >= 0) {
                        val inputBuffer = codec.getInputBuffer(inputIndex)
                            ?: throw IllegalStateException("Decoder input buffer is unavailable")
                        inputBuffer.clear()
                        val sampleSize = extractor.readSampleData(inputBuffer, 0)
                        // readSampleData returns a negative size at the end of the track. One
                        // empty buffer flagged END_OF_STREAM is queued, and input feeding then
                        // stops.
                        if (sampleSize < 0) {
                            codec.queueInputBuffer(inputIndex, 0, 0, 0L, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                            sawInputEos = true
                        } else {
                            codec.queueInputBuffer(inputIndex, 0, sampleSize, extractor.sampleTime, 0)
                            extractor.advance()
                        }
                    }
                }

                val outputIndex = codec.dequeueOutputBuffer(bufferInfo, TIMEOUT_US)
                when {
                    outputIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> {
                        format = codec.outputFormat
                        // Checking here makes an unsupported encoding fail before any more output
                        // is collected.
                        format.ensurePcm16()
                    }
                    outputIndex >= 0 -> {
                        val outputBuffer = codec.getOutputBuffer(outputIndex)
                            ?: throw IllegalStateException("Decoder output buffer is unavailable")
                        if (bufferInfo.size > 0) {
                            val chunk = ByteArray(bufferInfo.size)
                            // Position and limit are set to the window in bufferInfo so that only
                            // the valid decoded bytes are copied.
                            outputBuffer.position(bufferInfo.offset)
                            outputBuffer.limit(bufferInfo.offset + bufferInfo.size)
                            outputBuffer.get(chunk)
                            output.write(chunk)
                        }
                        // Each output buffer must be returned to the codec, or it runs out of
                        // buffers and stops producing output.
                        codec.releaseOutputBuffer(outputIndex, false)
                        if (bufferInfo.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) {
                            sawOutputEos = true
                        }
                    }
                }
            }

            // This check is repeated because, if the codec never reported a change, format is
            // still the track format.
            format.ensurePcm16()
            val sampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE)
            val channelCount = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
            val pcmBytes = output.toByteArray()
            // Two bytes make one sample, and a trailing odd byte is dropped: 11 bytes give 5
            // samples.
            val samples = FloatArray(pcmBytes.size / 2)
            var pcmIndex = 0
            for (sampleIndex in samples.indices) {
                val low = pcmBytes[pcmIndex].toInt() and 0xff
                val high = pcmBytes[pcmIndex + 1].toInt() and 0xff
                // The low byte comes first. Bytes 0x00, 0x80 give 0x8000, which becomes -32768 and
                // then -1.0f. Bytes 0xff, 0x7f give 32767, which becomes about 0.99997f.
                var value = (high shl 8) or low
                if (value >= 0x8000) value -= 0x10000
                samples[sampleIndex] = value / 32768f
                pcmIndex += 2
            }
            return PcmAudio(sampleRate, channelCount, samples)
        } finally {
            // stopSafely swallows IllegalStateException so that both releases below still run.
            codec?.stopSafely()
            codec?.release()
            extractor.release()
        }
    }

    private fun selectAudioTrack(extractor: MediaExtractor): Int {
        for (index in 0 until extractor.trackCount) {
            val mime = extractor.getTrackFormat(index).getString(MediaFormat.KEY_MIME).orEmpty()
            if (mime.startsWith("audio/")) return index
        }
        return -1
    }

    private fun MediaFormat.ensurePcm16() {
        // A format without KEY_PCM_ENCODING is accepted as 16-bit.
        if (containsKey(MediaFormat.KEY_PCM_ENCODING) &&
            getInteger(MediaFormat.KEY_PCM_ENCODING) != AudioFormat.ENCODING_PCM_16BIT
        ) {
            throw IllegalArgumentException("音频格式暂不支持")
        }
    }

    private fun MediaCodec.stopSafely() {
        try {
            stop()
        } catch (_: IllegalStateException) {
            // A codec in an invalid state cannot be stopped; release still follows.
        }
    }

    private companion object {
        /**
         * The timeout is in microseconds, so each dequeue waits at most 10 ms.
         */
        const val TIMEOUT_US = 10_000L
    }
}

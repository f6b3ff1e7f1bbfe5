/*
 * Converts between 16-bit PCM WAV files and PcmAudio, which holds interleaved float samples. read
 * loads the whole file and walks the RIFF chunks after the 12-byte header to collect the format
 * fields and the data chunk. It then scales each little-endian signed sample by 1/32768. write
 * emits a fixed 44-byte header followed by clamped samples scaled by 32767. The private extension
 * helpers do all byte-order work, always little-endian.
 */
package cn.alravio.chenhua.generation

import java.io.File
import java.io.OutputStream
import java.nio.charset.StandardCharsets
import kotlin.math.roundToInt

object PcmWavReaderWriter {
    fun read(file: File): PcmAudio {
        val bytes = file.readBytes()
        // 44 bytes is the size of the minimal header that write produces, so shorter input is
        // rejected before any chunk is parsed.
        require(bytes.size >= 44 && bytes.ascii(0, 4) == "RIFF" && bytes.ascii(8, 4) == "WAVE") {
            "${file.name} is not a standard WAV file"
        }
        var offset = 12
        var channels = 0
        var sampleRate = 0
        var bitsPerSample = 0
        var audioFormat = 0
        var data = byteArrayOf()
        // The loop ends when fewer than 8 bytes remain for a chunk header, or when a size is
        // negative or runs past the end of the file; fields already read are kept.
        while (offset + 8 <= bytes.size) {
            val id = bytes.ascii(offset, 4)
            val size = bytes.readLeInt(offset + 4)
            if (size < 0 || offset + 8 + size > bytes.size) break
            val chunkOffset = offset + 8
            // In the fmt chunk, format, channels, rate and bit depth sit at offsets 0, 2, 4 and
            // 14; byte rate and block align are skipped.
            if (id == "fmt ") {
                audioFormat = bytes.readLeShort(chunkOffset)
                channels = bytes.readLeShort(chunkOffset + 2)
                sampleRate = bytes.readLeInt(chunkOffset + 4)
                bitsPerSample = bytes.readLeShort(chunkOffset + 14)
            } else if (id == "data") {
                // A later data chunk replaces an earlier one.
                data = bytes.copyOfRange(chunkOffset, chunkOffset + size)
            }
            // Chunks are padded to an even length.
            offset = chunkOffset + size + (size % 2)
        }
        // A file with no fmt or data chunk fails here because the defaults stay zero or empty.
        require(audioFormat == 1 && bitsPerSample == 16 && channels > 0 && sampleRate > 0 && data.isNotEmpty()) {
            "${file.name} must be 16-bit PCM WAV"
        }
        // An odd trailing data byte is dropped by the integer division. For example, bytes 0x00
        // 0x80 read as -32768 and become -1.0f.
        val samples = FloatArray(data.size / 2)
        var source = 0
        samples.indices.forEach { index ->
            samples[index] = data.readLeSignedShort(source) / 32768f
            source += 2
        }
        return PcmAudio(sampleRate, channels, samples)
    }

    /**
     * parentFile is null for a bare file name, and mkdirs is then skipped.
     */
    fun write(file: File, audio: PcmAudio) {
        file.parentFile?.mkdirs()
        val dataSize = audio.samples.size * 2
        file.outputStream().buffered().use { output ->
            output.writeAscii("RIFF")
            // The RIFF size counts everything after this field: 4 bytes for WAVE, 24 for the fmt
            // chunk and 8 for the data header make 36, plus the sample bytes.
            output.writeLeInt(36 + dataSize)
            output.writeAscii("WAVE")
            output.writeAscii("fmt ")
            output.writeLeInt(16)
            output.writeLeShort(1)
            output.writeLeShort(audio.channels)
            output.writeLeInt(audio.sampleRate)
            // Byte rate and block align assume 2 bytes per sample; for example, 24000 Hz mono
            // gives 48000 and 2.
            output.writeLeInt(audio.sampleRate * audio.channels * 2)
            output.writeLeShort(audio.channels * 2)
            output.writeLeShort(16)
            output.writeAscii("data")
            output.writeLeInt(dataSize)
            audio.samples.forEach { value ->
                val pcm = when {
                    value <= -1f -> Short.MIN_VALUE.toInt()
                    value >= 1f -> Short.MAX_VALUE.toInt()
                    else -> (value * Short.MAX_VALUE).roundToInt()
                }
                // Low byte first. shr keeps the sign, so masking with 0xFF leaves only the high
                // byte of negative values.
                output.write(pcm and 0xFF)
                output.write(pcm shr 8 and 0xFF)
            }
        }
    }

    private fun ByteArray.ascii(offset: Int, length: Int) = String(this, offset, length, StandardCharsets.US_ASCII)
    private fun ByteArray.readLeShort(offset: Int) = (this[offset].toInt() and 0xFF) or ((this[offset + 1].toInt() and 0xFF) shl 8)
    /**
     * Maps the unsigned 0..65535 value to -32768..32767 by subtracting 65536 from values at or
     * above 32768.
     */
    private fun ByteArray.readLeSignedShort(offset: Int): Int = readLeShort(offset).let { if (it >= 32768) it - 65536 else it }
    private fun ByteArray.readLeInt(offset: Int) =
        (this[offset].toInt() and 0xFF) or ((this[offset + 1].toInt() and 0xFF) shl 8) or
            ((this[offset + 2].toInt() and 0xFF) shl 16) or ((this[offset + 3].toInt() and 0xFF) shl 24)
    private fun OutputStream.writeAscii(value: String) = write(value.toByteArray(StandardCharsets.US_ASCII))
    private fun OutputStream.writeLeShort(value: Int) { write(value and 0xFF); write(value shr 8 and 0xFF) }
    private fun OutputStream.writeLeInt(value: Int) {
        write(value and 0xFF); write(value shr 8 and 0xFF); write(value shr 16 and 0xFF); write(value shr 24 and 0xFF)
    }
}

/*
 * Checks a generated WAV file at two levels. validateWavFile rejects files that are missing, not
 * regular, or under 44 bytes, then compares the first 12 bytes against fixed values.
 * validatePlayableWavFile runs those checks first and then asks MediaPlayer to prepare the file.
 * Each failure returns an AudioValidationResult of false with a short reason code, some with a
 * detail after a colon. Exceptions become reasons rather than propagating.
 */
package cn.alravio.chenhua.generation

import android.media.MediaPlayer
import java.io.File

/**
 * 校验生成的音频文件：检查文件是否存在、WAV 格式是否可播放。
 */
object AudioFileValidator {

    private const val MIN_WAV_BYTES = 44L // Actual WAV header size

    /**
     * 校验 WAV 文件是否可用：
     * - 文件存在且是普通文件
     * - 文件大小至少 44 字节（WAV 头大小）
     * - 是有效的 WAV 格式（RIFF/WAVE 头）
     *
     * @param file 待校验的 WAV 文件
     * @return 校验结果
     */
    fun validateWavFile(file: File): AudioValidationResult {
        if (!file.exists()) {
            return AudioValidationResult(false, "file_not_found")
        }
        if (!file.isFile) {
            return AudioValidationResult(false, "not_a_file")
        }
        if (file.length() < MIN_WAV_BYTES) {
            return AudioValidationResult(false, "file_too_small:${file.length()}")
        }

        // Read the RIFF/WAVE header (first 12 bytes)
        val header = ByteArray(12)
        try {
            file.inputStream().use { stream ->
                val read = stream.read(header)
                // A single read may return fewer than 12 bytes, or -1 at end of stream, and either
                // case is reported as a failure.
                if (read < 12) {
                    return AudioValidationResult(false, "header_too_short:$read")
                }
            }
        } catch (e: Exception) {
            return AudioValidationResult(false, "read_failed:${e.javaClass.simpleName}")
        }

        // Bytes 0–3 and 8–11 are compared against fixed values, and bytes 4–7 are not checked.
        val isRiff = header[0].toInt() == 0x52 && header[1].toInt() == 0x49 &&
                header[2].toInt() == 0x46 && header[3].toInt() == 0x46
        val isWave = header[8].toInt() == 0x57 && header[9].toInt() == 0x41 &&
                header[10].toInt() == 0x56 && header[11].toInt() == 0x45

        if (!isRiff || !isWave) {
            return AudioValidationResult(false, "invalid_wav_header")
        }

        return AudioValidationResult(true)
    }

    /**
     * 校验能通过 MediaPlayer 播放的文件（轻量级校验，不执行完整播放）。
     * 用 MediaPlayer 准备文件，检查其可被解析。
     */
    fun validatePlayableWavFile(file: File): AudioValidationResult {
        val basicResult = validateWavFile(file)
        if (!basicResult.isValid) return basicResult

        // Quick MediaPlayer prepare check
        var mp: MediaPlayer? = null
        // prepare parses the file synchronously. Any exception, including one from setDataSource,
        // becomes media_prepare_failed followed by the exception's simple class name.
        return try {
            mp = MediaPlayer()
            mp.setDataSource(file.absolutePath)
            mp.prepare()
            AudioValidationResult(true)
        } catch (e: Exception) {
            AudioValidationResult(false, "media_prepare_failed:${e.javaClass.simpleName}")
        } finally {
            // The player is released in every case, and an exception from release is swallowed so
            // the computed result is still returned.
            try { mp?.release() } catch (_: Exception) {}
        }
    }
}

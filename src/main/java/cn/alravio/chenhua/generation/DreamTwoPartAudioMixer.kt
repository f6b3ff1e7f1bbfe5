/*
 * Mixes exactly two voice recordings over a looping background track into one 44.1 kHz stereo WAV.
 * assemble reads and converts each part, then lays out a timeline of intro, part 1, buffer, part 2
 * and outro. It writes the background with a per-frame gain curve, adds the voices on top and
 * writes the file. The background pass must come first because it assigns samples, while the voice
 * pass adds into them. The gain helpers work in dB and are converted to linear amplitude per frame
 * by linearDb.
 */
package cn.alravio.chenhua.generation

import android.content.Context
import android.util.Log

import java.io.File

import kotlin.math.pow

/**
 * 梦立本 BGM-first 音频混音器。
 *
 * ```
 * 0–6s    Intro BGM fade-in（idle -10 dBFS）
 * 6s–X    Voice Part1 + Duck -20 dBFS
 * +10s    Buffer -10 dBFS
 * Part2 end + 20s Outro -10 dBFS
 * Outro last 10s fade-out
 * ```
 *
 * 人声预增益 -1 dBFS；下潜 -20 dBFS；恢复 -10 dBFS。
 * 人声之间**不插入 1 秒静默**，由音乐接续自然衔接。
 */
class DreamTwoPartAudioMixer(
    context: Context,
    private val bgmAssetPath: String,
    private val decoder: AssetAudioDecoder = AssetAudioDecoder(context.applicationContext),
) {

    fun assemble(partFiles: List<File>, outputFile: File): File {
        val assembleStartMs = System.currentTimeMillis()
        require(partFiles.size == 2) { "Dream two-part audio requires exactly 2 voice parts" }
        Log.d(TAG, "Dream audio mix started: parts=${partFiles.map { it.length() }} bgm=${bgmAssetPath}")

        // 读取 + 归一化到 44100Hz Stereo，预增益 -1 dB
        val voiceParts = partFiles.map { file ->
            readVoicePart(file)
                .toFormat(TARGET_SAMPLE_RATE, TARGET_CHANNELS)
                .normalized()
                .withGainDb(VOICE_GAIN_DB.toFloat())
        }

        val bgm = decoder.decode(bgmAssetPath)
            .toFormat(TARGET_SAMPLE_RATE, TARGET_CHANNELS)
            .normalized()

        // A zero-length track would make the modulo in mixDreamBgm divide by zero, so it is
        // rejected here.
        require(bgm.frameCount > 0) { "BGM asset contains no audio frames" }

        val v1Frames = voiceParts[0].frameCount
        val v2Frames = voiceParts[1].frameCount
        val introFrames = msToFrames(INTRO_MS)
        val outroFrames = msToFrames(OUTRO_MS)
        val bufferFrames = msToFrames(BGM_BUFFER_1_MS)
        val voiceOffsetFrames = introFrames
        // Example: a 10 s part 1 is 441 000 frames, so part 2 starts at 264 600 + 441 000 + 441
        // 000 = 1 146 600. With a 5 s part 2 (220 500) and the 882 000-frame outro, the total is 2
        // 249 100 frames.
        val part2OffsetFrames = introFrames + v1Frames + bufferFrames
        val totalFrames = part2OffsetFrames + v2Frames + outroFrames

        Log.d(TAG, "Dream mix: v1Frames=$v1Frames v2Frames=$v2Frames totalFrames=$totalFrames")

        val output = FloatArray(totalFrames * TARGET_CHANNELS)

        // 1. BGM 混音（interleaved，true dB 曲线）
        mixDreamBgm(
            output = output,
            bgm = bgm,
            totalFrames = totalFrames,
            introFrames = introFrames,
            v1Frames = v1Frames,
            bufferFrames = bufferFrames,
            v2Frames = v2Frames,
            outroFrames = outroFrames,
        )

        // 2. 人声直接覆盖（人声之间不插入额外静默）
        overlayVoiceAt(output, voiceParts[0], voiceOffsetFrames)
        overlayVoiceAt(output, voiceParts[1], part2OffsetFrames)

        // 3. 写 WAV
        val writeStartMs = System.currentTimeMillis()
        PcmWavReaderWriter.write(outputFile, PcmAudio(TARGET_SAMPLE_RATE, TARGET_CHANNELS, output))
        Log.d(TAG, "Dream WAV written: bytes=${outputFile.length()} writeMs=${System.currentTimeMillis() - writeStartMs} totalMs=${System.currentTimeMillis() - assembleStartMs}")
        return outputFile
    }

    // ── BGM 混音 ───────────────────────────────────────────────────────────────

    /**
     * 梦立本 BGM 增益曲线：
     * ```
     * Intro:  -10dB，6s 线性 fade-in，末尾 800ms pre-duck 到 -20dB
     * Part1:  -20dB (duck)
     * Buffer: -20dB → -10dB (1.6s recovery)，末尾 800ms pre-duck 到 -20dB
     * Part2:  -20dB (duck)
     * Outro:  -20dB → -10dB (1.6s recovery)，最后 10s 线性 fade-out
     * ```
     */
    private fun mixDreamBgm(
        output: FloatArray,
        bgm: PcmAudio,
        totalFrames: Int,
        introFrames: Int,
        v1Frames: Int,
        bufferFrames: Int,
        v2Frames: Int,
        outroFrames: Int,
    ) {
        // These boundaries repeat the offsets computed in assemble, so the duck regions line up
        // exactly with where the voices are overlaid.
        val part1Start = introFrames
        val bufferStart = part1Start + v1Frames
        val part2Start = bufferStart + bufferFrames
        val outroStart = part2Start + v2Frames

        for (frame in 0 until totalFrames) {
            // The track loops: frame modulo its length restarts it from the beginning with no
            // crossfade when it is shorter than the mix.
            val bgmIdx = (frame % bgm.frameCount) * TARGET_CHANNELS

            val scale = when {
                // FADE_IN_MS equals INTRO_MS, so the ramp spans the whole intro. At 3 s the scale
                // is 0.316 (-10 dB) × 0.5 = 0.158, and the pre-duck lowers it further over the
                // last 800 ms.
                frame < part1Start -> {
                    // Intro: 6s fade-in
                    val localFrame = frame
                    val localTotal = introFrames
                    val baseGain = introGainDb(localFrame, localTotal)
                    val fadeIn = fadeInScale(localFrame, localTotal)
                    linearDb(baseGain) * fadeIn
                }
                // -20 dB is a linear scale of 0.1 for the whole of part 1.
                frame < bufferStart -> {
                    // Voice Part1: duck amount
                    linearDb(DUCK_GAIN_DB)
                }
                frame < part2Start -> {
                    // Buffer between Part1 and Part2
                    val localFrame = frame - bufferStart
                    linearDb(bufferGainDb(localFrame, bufferFrames))
                }
                frame < outroStart -> {
                    // Voice Part2: duck amount
                    linearDb(DUCK_GAIN_DB)
                }
                else -> {
                    // Outro: recovery，最后 10s fade-out
                    val localFrame = frame - outroStart
                    val localTotal = outroFrames
                    fadeOutScale(localFrame, localTotal) * linearDb(outroGainDb(localFrame, localTotal))
                }
            }

            for (ch in 0 until TARGET_CHANNELS) {
                // Samples are assigned, not added, so this pass sets every output sample before
                // the voices are summed in.
                output[frame * TARGET_CHANNELS + ch] = bgm.samples[bgmIdx + ch] * scale
            }
        }
    }

    // ── 辅助函数 ───────────────────────────────────────────────────────────────

    /**
     * Intro 增益：-10dB，末尾 800ms pre-duck 到 -20dB。
     */
    private fun introGainDb(localFrame: Int, localTotal: Int): Double {
        return applyPreDuck(BGM_GAIN_DB, localFrame, localTotal)
    }

    /**
     * Buffer 增益：开头 1.6s 从 -20dB 恢复到 -10dB，末尾 800ms pre-duck。
     */
    private fun bufferGainDb(localFrame: Int, localTotal: Int): Double {
        // Recovery is capped at the segment length. For the 10 s buffer it lasts 70 560 frames,
        // and frame 35 280 gives lerp(-20, -10, 0.5) = -15 dB.
        val recoveryFrames = msToFrames(RECOVERY_MS).coerceAtMost(localTotal)
        val baseDb = if (localFrame < recoveryFrames && recoveryFrames > 0) {
            lerp(DUCK_GAIN_DB, BGM_GAIN_DB, localFrame.toDouble() / recoveryFrames)
        } else {
            BGM_GAIN_DB
        }
        return applyPreDuck(baseDb, localFrame, localTotal)
    }

    /**
     * Outro 增益：开头 1.6s 从 -20dB 恢复到 -10dB。
     * 最后 10s 淡出由独立的 fadeOutScale 处理。
     */
    private fun outroGainDb(localFrame: Int, localTotal: Int): Double {
        val recoveryFrames = msToFrames(RECOVERY_MS).coerceAtMost(localTotal)
        return if (localFrame < recoveryFrames && recoveryFrames > 0) {
            lerp(DUCK_GAIN_DB, BGM_GAIN_DB, localFrame.toDouble() / recoveryFrames)
        } else {
            BGM_GAIN_DB
        }
    }

    /** 段末 800ms pre-duck：逐步降低到 -20dB。 */
    private fun applyPreDuck(gainDb: Double, localFrame: Int, localTotal: Int): Double {
        // The ramp runs from -10 to -20 dB over 35 280 frames. minOf keeps whichever is lower, so
        // the pre-duck only ever lowers gain, including where it overlaps a recovery ramp in a
        // short segment. A segment shorter than 800 ms ramps over its whole length.
        val preDuckFrames = msToFrames(PRE_DUCK_MS).coerceAtMost(localTotal)
        val duckStart = localTotal - preDuckFrames
        return if (preDuckFrames > 0 && localFrame >= duckStart) {
            val progress = (localFrame - duckStart).toDouble() / preDuckFrames
            minOf(gainDb, lerp(BGM_GAIN_DB, DUCK_GAIN_DB, progress))
        } else {
            gainDb
        }
    }

    /** Intro 6s 线性 fade-in。 */
    private fun fadeInScale(localFrame: Int, localTotal: Int): Float {
        val fadeFrames = msToFrames(FADE_IN_MS).coerceAtMost(localTotal)
        return if (fadeFrames > 0 && localFrame < fadeFrames) {
            // The first frame is fully silent (scale 0); full level is reached only at fadeFrames.
            localFrame.toFloat() / fadeFrames
        } else {
            1f
        }
    }

    /** Outro 最后 10s 线性 fade-out。 */
    private fun fadeOutScale(frameInOutro: Int, outroTotalFrames: Int): Float {
        val fadeFrames = msToFrames(FADE_OUT_MS).coerceAtMost(outroTotalFrames)
        if (fadeFrames <= 0) return 1f
        val fadeStart = outroTotalFrames - fadeFrames
        if (frameInOutro < fadeStart) return 1f
        // The last frame of the outro gets 1/fadeFrames, not exactly zero, because progress
        // reaches (fadeFrames-1)/fadeFrames.
        val progress = (frameInOutro - fadeStart).toFloat() / fadeFrames
        return (1f - progress)
    }

    private fun lerp(from: Double, to: Double, progress: Double): Double {
        // Progress is clamped, so values outside 0..1 stay at the endpoints.
        return from + (to - from) * progress.coerceIn(0.0, 1.0)
    }

    private fun overlayVoiceAt(output: FloatArray, voice: PcmAudio, startFrame: Int) {
        val frames = voice.frameCount
        for (frame in 0 until frames) {
            // Voices are summed into the background rather than replacing it. The offsets from
            // assemble keep each part inside the output array.
            val outIdx = (startFrame + frame) * TARGET_CHANNELS
            val voiceIdx = frame * TARGET_CHANNELS
            for (ch in 0 until TARGET_CHANNELS) {
                output[outIdx + ch] += voice.samples[voiceIdx + ch]
            }
        }
    }

    private fun readVoicePart(file: File): PcmAudio {
        return try {
            PcmWavReaderWriter.read(file)
        } catch (error: IllegalArgumentException) {
            // Only these two reader messages trigger the decoder fallback. Other
            // IllegalArgumentExceptions and any other exception types propagate.
            if (error.message.orEmpty().contains("not a standard WAV") ||
                error.message.orEmpty().contains("must be 16-bit PCM WAV")
            ) {
                decoder.decodeFile(file)
            } else {
                throw error
            }
        }
    }

    private fun linearDb(db: Double): Float {
        // Converts dB to amplitude: -10 dB → 0.316, -20 dB → 0.1, -1 dB → 0.891.
        return 10.0.pow(db / 20.0).toFloat()
    }

    private fun msToFrames(ms: Int): Int {
        // The Long product avoids Int overflow before dividing. For example, 800 ms gives 35 280
        // frames.
        return (ms.toLong() * TARGET_SAMPLE_RATE / 1000L).toInt()
    }

    companion object {
        const val TARGET_SAMPLE_RATE: Int = 44100
        const val TARGET_CHANNELS: Int = 2

        // BGM 增益常量
        const val BGM_GAIN_DB: Double = -10.0
        const val DUCK_GAIN_DB: Double = -20.0
        const val VOICE_GAIN_DB: Double = -1.0

        // 梦立本真实时长
        const val INTRO_MS: Int = 6_000
        const val BGM_BUFFER_1_MS: Int = 10_000
        const val OUTRO_MS: Int = 20_000

        // 动效时长
        const val FADE_IN_MS: Int = 6_000
        const val FADE_OUT_MS: Int = 10_000
        const val PRE_DUCK_MS: Int = 800
        const val RECOVERY_MS: Int = 1_600

        // Log tag
        private const val TAG = "DreamAudioMixer"
    }
}

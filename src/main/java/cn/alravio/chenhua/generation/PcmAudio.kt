/*
 * Wraps interleaved float PCM samples with their sample rate and channel count, and offers format
 * conversion and gain changes. None of the operations write to samples; each returns a new
 * PcmAudio, or this instance when nothing changes. toFormat converts channels first and then
 * resamples with linear interpolation. normalized and withGainDb both end in withGain.
 */
package cn.alravio.chenhua.generation

import kotlin.math.max
import kotlin.math.pow

class PcmAudio(
    val sampleRate: Int,
    val channels: Int,
    val samples: FloatArray,
) {
    init {
        require(sampleRate > 0) { "sampleRate must be positive" }
        require(channels > 0) { "channels must be positive" }
        // Samples are stored frame by frame, so the array length must be a whole number of frames.
        require(samples.size % channels == 0) { "samples must be interleaved by channel" }
    }

    val frameCount: Int get() = samples.size / channels
    /**
     * The Long multiply avoids Int overflow on long clips. The result is truncated, so 22050
     * frames at 44100 Hz gives 500 ms.
     */
    val durationMs: Int get() = ((frameCount.toLong() * 1_000L) / sampleRate).toInt()

    fun toFormat(targetSampleRate: Int, targetChannels: Int): PcmAudio {
        // Channels are converted before resampling, so resample runs on the target channel count.
        val channelAdjusted = if (channels == targetChannels) this else convertChannels(targetChannels)
        return if (channelAdjusted.sampleRate == targetSampleRate) channelAdjusted
        else channelAdjusted.resample(targetSampleRate)
    }

    fun normalized(targetPeak: Float = 0.98f): PcmAudio {
        val peak = samples.maxOfOrNull { kotlin.math.abs(it) } ?: 0f
        // Silent or near-silent audio is returned unchanged, which avoids dividing by a zero peak.
        if (peak <= 0.00001f) return this
        // For example, a peak of 0.49 gives a gain of 2.0, which lifts the peak to 0.98.
        return withGain(targetPeak / peak)
    }

    fun withGainDb(gainDb: Float): PcmAudio = withGain(dbToLinear(gainDb))

    fun withGain(gain: Float): PcmAudio {
        // A gain of exactly 1 returns the same instance without copying the samples.
        if (gain == 1f) return this
        return PcmAudio(sampleRate, channels, FloatArray(samples.size) { samples[it] * gain })
    }

    private fun convertChannels(targetChannels: Int): PcmAudio {
        require(targetChannels > 0) { "targetChannels must be positive" }
        if (targetChannels == channels) return this
        val result = FloatArray(frameCount * targetChannels)
        for (frame in 0 until frameCount) {
            for (target in 0 until targetChannels) {
                // A mono source is copied to every target channel. A mix down to mono averages the
                // channels. Otherwise matching channels are copied, and extra target channels
                // repeat the last source channel.
                result[frame * targetChannels + target] = when {
                    channels == 1 -> samples[frame]
                    targetChannels == 1 -> averageFrame(frame)
                    target < channels -> samples[frame * channels + target]
                    else -> samples[frame * channels + channels - 1]
                }
            }
        }
        return PcmAudio(sampleRate, targetChannels, result)
    }

    private fun averageFrame(frame: Int): Float {
        val base = frame * channels
        var sum = 0f
        for (channel in 0 until channels) sum += samples[base + channel]
        return sum / channels
    }

    // 相邻帧之间线性插值重采样
    private fun resample(targetSampleRate: Int): PcmAudio {
        require(targetSampleRate > 0) { "targetSampleRate must be positive" }
        if (targetSampleRate == sampleRate || frameCount == 0) return this
        // For example, 100 frames at 48000 Hz resampled to 16000 Hz gives 33 frames. The max keeps
        // at least one frame.
        val targetFrames = max(1, ((frameCount.toLong() * targetSampleRate) / sampleRate).toInt())
        val result = FloatArray(targetFrames * channels)
        val ratio = sampleRate.toDouble() / targetSampleRate.toDouble()
        for (frame in 0 until targetFrames) {
            val source = frame * ratio
            // Clamping keeps both indexes in range. At the last source frame, left and right are
            // equal, so that value is held.
            val left = source.toInt().coerceAtMost(frameCount - 1)
            val right = (left + 1).coerceAtMost(frameCount - 1)
            val fraction = (source - left).toFloat()
            for (channel in 0 until channels) {
                val first = samples[left * channels + channel]
                val second = samples[right * channels + channel]
                result[frame * channels + channel] = first + (second - first) * fraction
            }
        }
        return PcmAudio(targetSampleRate, channels, result)
    }

    companion object {
        /**
         * -6 dB gives about 0.501, and 0 dB gives 1.
         */
        fun dbToLinear(gainDb: Float): Float = 10.0.pow((gainDb / 20f).toDouble()).toFloat()
    }
}

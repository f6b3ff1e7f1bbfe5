/*
 * Groups an audio mix's tunable durations in milliseconds and gains in decibels, each with a
 * default a caller may override.
 */
package cn.alravio.chenhua.generation

data class AudioMixSettings(
    val introMs: Int = 5000,
    val outroMs: Int = 6500,
    val fadeInMs: Int = 5000,
    val fadeOutMs: Int = 5500,
    val recoveryMs: Int = 1600,
    val preDuckMs: Int = 800,
    val bgmGainDb: Float = -10f,
    val duckGainDb: Float = -23f,
    val voiceGainDb: Float = -1f,
    val buffer1Ms: Int = 30_000,
    val buffer2Ms: Int = 20_000,
)

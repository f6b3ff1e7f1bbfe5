/*
 * Verdict with its reason text and warnings that do not block playback.
 */
package cn.alravio.chenhua.feature.playback

data class PlaybackEligibilityResult(
    val canPlayPreparedAudio: Boolean,
    val reason: String,
    val warnings: List<String> = emptyList(),
)

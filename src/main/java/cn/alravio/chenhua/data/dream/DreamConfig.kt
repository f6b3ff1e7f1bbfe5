/*
 * Dream playback settings, whose defaults are repeated as fallbacks when DreamConfigJson parses
 * stored JSON.
 */
package cn.alravio.chenhua.data.dream

data class DreamConfig(
    val voiceId: String = "dream_murmur",
    val bgmId: String = "sunday_floorboards",
    val scriptProfileId: String = "night_intention",
    val defaultDelayMinutes: Int = 10,
    val targetDurationSeconds: Int = 180,
    val updatedAtMillis: Long = 0L
)

/*
 * Computes how long until a dream session's target playback time and formats that wait in minutes
 * and seconds.
 */
package cn.alravio.chenhua.feature.dream

import cn.alravio.chenhua.data.session.DreamSessionState

/**
 * 睡眠通道倒计时工具。
 *
 * 从会话目标时间向用户展示剩余等待时长。
 */
internal object DreamCountdownController {
    fun remainingMillis(session: DreamSessionState): Long {
        // The result is clamped at zero, so an overdue target shows 0 instead of a negative wait.
        return (session.targetPlaybackMillis - System.currentTimeMillis()).coerceAtLeast(0L)
    }

    fun formatRemaining(remainingMs: Long): String {
        // Integer division drops partial seconds. For example, 125,400 ms gives 125 s, which is
        // shown as "2分5秒". Waits under a minute show seconds only.
        val totalSeconds = (remainingMs / 1000).toInt()
        val minutes = totalSeconds / 60
        val seconds = totalSeconds % 60
        return if (minutes > 0) "${minutes}分${seconds}秒" else "${seconds}秒"
    }
}

/*
 * Debounces routine config changes into one MorningAutoScheduler.scheduleNext call on the main
 * thread, then reports the reloaded config, state and result class name through onRescheduled.
 * request stores the latest config and restarts a 1.5 s timer, flush runs a pending reschedule at
 * once, and clear cancels it. The pending flag is the shared guard, and perform does nothing
 * unless a request is outstanding.
 */
package cn.alravio.chenhua.feature.scheduling

import android.content.Context
import android.os.Handler
import android.os.Looper

import cn.alravio.chenhua.MorningAutoScheduler
import cn.alravio.chenhua.MorningPrepConfig
import cn.alravio.chenhua.generation.MorningTalkRepository
import cn.alravio.chenhua.generation.MorningTalkState

class RoutineConfigRescheduler(
    private val context: Context,
    private val repository: MorningTalkRepository,
    private val onRescheduled: (Result) -> Unit
) {
    data class Result(
        val config: MorningPrepConfig,
        val state: MorningTalkState,
        val scheduleResultName: String
    )

    // 配置频繁变更时，用 handler 延迟一下再重新申请定时唤醒，避免连续写 alarm
    private val handler = Handler(Looper.getMainLooper())
    private val runnable = Runnable { perform() }
    private var latestConfig: MorningPrepConfig = MorningPrepConfig()
    /**
     * True only between a request and its perform or clear.
     */
    private var pending = false

    fun request(config: MorningPrepConfig, isInitializing: Boolean) {
        // Changes made during initialization or with auto play off are ignored and leave any
        // pending run untouched.
        if (isInitializing || !config.autoPlayEnabled) return
        latestConfig = config
        pending = true
        handler.removeCallbacks(runnable)
        handler.postDelayed(runnable, CONFIG_RESCHEDULE_DEBOUNCE_MS)
    }

    fun flush(config: MorningPrepConfig) {
        // With nothing requested, flush does not schedule.
        if (!pending) return
        latestConfig = config
        handler.removeCallbacks(runnable)
        // Runs synchronously on the caller's thread rather than through the handler.
        perform()
    }

    fun clear() {
        pending = false
        handler.removeCallbacks(runnable)
    }

    fun destroy() {
        handler.removeCallbacks(runnable)
    }

    private fun perform() {
        if (!pending) return
        pending = false
        // Checked again because flush can pass a config with auto play turned off.
        if (!latestConfig.autoPlayEnabled) return
        val result = MorningAutoScheduler.scheduleNext(context, reason = "routine_config_change")
        onRescheduled(
            Result(
                config = repository.loadConfig(),
                state = repository.loadState(),
                scheduleResultName = result::class.simpleName ?: result.javaClass.simpleName
            )
        )
    }

    private companion object {
        const val CONFIG_RESCHEDULE_DEBOUNCE_MS = 1_500L
    }
}

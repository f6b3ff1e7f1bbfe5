/*
 * Applies the auto-play setting to the alarm scheduler and returns the config and state reloaded
 * from the repository afterwards. With auto-play on, it asks MorningAutoScheduler for the next run
 * and logs the outcome; a permission refusal can also offer the exact-alarm settings dialog. With
 * auto-play off, it cancels the alarm. Either way, the returned Result comes from storage, not
 * from the config that was passed in.
 */
package cn.alravio.chenhua.feature.scheduling

import android.util.Log

import androidx.appcompat.app.AppCompatActivity

import cn.alravio.chenhua.ChenhuaDialog
import cn.alravio.chenhua.MorningAutoScheduler
import cn.alravio.chenhua.MorningPrepConfig
import cn.alravio.chenhua.PermissionHelper
import cn.alravio.chenhua.R
import cn.alravio.chenhua.ScheduleResult
import cn.alravio.chenhua.generation.MorningTalkRepository
import cn.alravio.chenhua.generation.MorningTalkState

class MorningAutoPlayController(
    private val activity: AppCompatActivity,
    private val repository: MorningTalkRepository,
    private val permissionHelper: PermissionHelper,
) {
    data class Result(
        val config: MorningPrepConfig,
        val state: MorningTalkState,
    )

    /**
     * existingRunId defaults to empty and goes straight to scheduleNext. Passing false for
     * showPermissionDialog lets a caller reschedule without prompting, so a refusal is only
     * logged.
     */
    fun scheduleOrCancel(
        config: MorningPrepConfig,
        existingRunId: String = "",
        showPermissionDialog: Boolean = true,
    ): Result {
        if (config.autoPlayEnabled) {
            val result = MorningAutoScheduler.scheduleNext(
                activity.applicationContext,
                existingRunId,
                reason = "main_schedule_or_cancel",
            )
            // The reload happens after scheduleNext returns, so the Result reflects repository
            // contents at that point rather than the config argument.
            val updatedConfig = repository.loadConfig()
            val updatedState = repository.loadState()
            when (result) {
                is ScheduleResult.Success ->
                    Log.d("MorningTalk", "Morning talk auto schedule set: prepare=${result.prepareTimeMillis}, playback=${result.triggerTimeMillis}")
                is ScheduleResult.PermissionDenied -> {
                    Log.w("MorningTalk", "Alarm schedule denied: ${result.reason}")
                    // Only a permission refusal can prompt the user; a Failed outcome is logged
                    // and nothing else.
                    if (showPermissionDialog) {
                        ChenhuaDialog.show(
                            activity,
                            title = activity.getString(R.string.dlg_exact_alarm_title),
                            message = activity.getString(R.string.dlg_exact_alarm_msg),
                            positiveText = activity.getString(R.string.dlg_exact_alarm_go_settings),
                            onPositive = { permissionHelper.requestExactAlarmPermission() },
                            negativeText = activity.getString(R.string.dlg_exact_alarm_later),
                        )
                    }
                }
                is ScheduleResult.Failed -> Log.e("MorningTalk", "Alarm schedule failed: ${result.reason}")
            }
            return Result(updatedConfig, updatedState)
        }

        /**
         * This branch is reached only when autoPlayEnabled is false. No other config value is
         * consulted before the cancel.
         */
        MorningAutoScheduler.cancel(activity.applicationContext)
        return Result(repository.loadConfig(), repository.loadState()).also {
            Log.d("MorningTalk", "Auto play disabled, alarm cancelled")
        }
    }
}

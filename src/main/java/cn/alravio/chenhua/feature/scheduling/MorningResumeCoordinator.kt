/*
 * Decides, when the screen resumes, whether the morning talk should be played late, dropped and
 * rescheduled, or prepared now, and returns a Result telling the caller what to refresh. recover
 * runs only when auto play is on, the cloud gateway is ready and exact alarms are granted. It then
 * checks three cases in order: a missed playback still inside the 15-minute window, a READY or
 * SCHEDULED playback missed by longer, and missing audio whose preparation is overdue or whose
 * schedule is stale. Each branch logs a run in MorningRunLogStore before it starts a service or
 * calls MorningAutoScheduler.
 */
package cn.alravio.chenhua.feature.scheduling

import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.Log

import androidx.appcompat.app.AppCompatActivity

import cn.alravio.chenhua.ChenhuaPlaybackService
import cn.alravio.chenhua.MorningAutoScheduler
import cn.alravio.chenhua.MorningPrepConfig
import cn.alravio.chenhua.MorningPreparationService
import cn.alravio.chenhua.RoutineSnapshot
import cn.alravio.chenhua.toSnapshot
import cn.alravio.chenhua.ScheduleResult
import cn.alravio.chenhua.SimpleClock
import cn.alravio.chenhua.generation.MorningGenerationJobStore
import cn.alravio.chenhua.generation.MorningRunLogStore
import cn.alravio.chenhua.generation.MorningRunRecord
import cn.alravio.chenhua.generation.MorningTalkRepository
import cn.alravio.chenhua.generation.MorningTalkStatus

class MorningResumeCoordinator(
    private val activity: AppCompatActivity,
    private val repository: MorningTalkRepository,
    private val callbacks: Callbacks
) {
    /**
     * Flags for the caller's resume handling; the all-false default is what every early exit and
     * the no-action path return.
     */
    data class Result(
        val reloadConfigAndState: Boolean = false,
        val stopFurtherResumeWork: Boolean = false,
        val renderScheduleCards: Boolean = false,
        val renderSettingsOnly: Boolean = false
    )

    /**
     * Readiness checks supplied by the host; if either returns false, recover does nothing.
     */
    interface Callbacks {
        fun isCloudGatewayReady(): Boolean
        fun isExactAlarmGranted(): Boolean
    }

    /**
     * The missed-playback checks use the stored state.targetPlaybackMillis, while the prepare
     * checks use expectedTarget, which is the next playback computed from the config hour and
     * minute, so the two can differ.
     */
    fun recover(config: MorningPrepConfig): Result {
        if (!config.autoPlayEnabled) {
            return Result()
        }
        if (!callbacks.isCloudGatewayReady()) {
            return Result()
        }
        if (!callbacks.isExactAlarmGranted()) {
            return Result()
        }

        val state = repository.loadState()
        val now = System.currentTimeMillis()
        val expectedTarget = SimpleClock.nextPlaybackTimeMillis(config.playbackHour, config.playbackMinute)

        // 播放时间已过，补偿播放
        if (now > state.targetPlaybackMillis && now - state.targetPlaybackMillis <= MISSED_PLAYBACK_COMPENSATION_MS && state.playedAtMillis <= 0L) {
            // Compensation needs audio that is valid for the stored target; e.g. target 07:00, now
            // 07:10, never played, audio valid, so it plays now, otherwise control falls through.
            if (repository.hasValidPreparedAudio(state, config, state.targetPlaybackMillis)) {
                return compensateMissedPlayback(state.targetPlaybackMillis, now)
            }
        }

        // 错过过久的播放窗口，推进到下次
        if (state.status == MorningTalkStatus.READY || state.status == MorningTalkStatus.SCHEDULED) {
            // Reached only after compensation was skipped; e.g. target 07:00 and now 07:20 gives
            // 20 min, more than 15 min, so the slot is dropped and the next one scheduled.
            if (state.playedAtMillis <= 0L && state.targetPlaybackMillis > 0L && now - state.targetPlaybackMillis > MISSED_PLAYBACK_COMPENSATION_MS) {
                Log.d("MorningTalk", "onResume: playback missed too late, rescheduling target=${state.targetPlaybackMillis} now=$now")
                // A fresh run id is created so the dropped slot still leaves a logged run and
                // phase.
                val runId = MorningGenerationJobStore(activity.applicationContext).newRunId()
                val runLogStore = MorningRunLogStore(activity.applicationContext)
                runLogStore.upsert(MorningRunRecord(runId = runId, targetPlaybackMillis = state.targetPlaybackMillis, createdAtMillis = now))
                runLogStore.appendPhase(runId, "playback_missed_too_late", "")
                MorningAutoScheduler.scheduleNext(activity.applicationContext, reason = "main_on_resume_missed_too_late")
                return Result(reloadConfigAndState = true, stopFurtherResumeWork = true)
            }
        }

        // 音频不存在或过期，检查是否需要立即启动准备
        val audioReady = repository.hasValidPreparedAudio(state, config, expectedTarget)
        // prepareTime is when preparation should have begun, PREPARE_LEAD_MILLIS before playback;
        // needsPrepareNow holds only between that moment and playback.
        val prepareTime = expectedTarget - SimpleClock.PREPARE_LEAD_MILLIS
        val needsPrepareNow = !audioReady && expectedTarget > now && prepareTime < now
        // With no valid audio, a last scheduled trigger earlier than now means the planned wake-up
        // has already passed; a zero value also counts as stale.
        val scheduleStale = !audioReady && config.lastScheduledTriggerMillis < now

        if (needsPrepareNow || scheduleStale) {
            if (needsPrepareNow) {
                Log.d("MorningTalk", "onResume: prepareOverdue playback=$expectedTarget prepare=$prepareTime now=$now")
            } else {
                Log.d("MorningTalk", "onResume: stale schedule, rescheduling playback=$expectedTarget")
            }
            // Less than five minutes before playback counts as too late to prepare; e.g. playback
            // 07:00 and now 06:56 gives 06:61, past 07:00, so it reschedules instead.
            val isTooClose = now + PREPARE_TOO_CLOSE_MS >= expectedTarget
            // A running generation job for the same target means preparation is already under way,
            // so no second one is started.
            val hasRunningJob = MorningGenerationJobStore(activity.applicationContext).loadLatestRunningForTarget(expectedTarget) != null
            // Starting preparation directly does not return here; control reaches the empty Result
            // at the end.
            if (needsPrepareNow && !isTooClose && !hasRunningJob) {
                startMissedPreparation(config, expectedTarget)
            } else {
                val result = MorningAutoScheduler.scheduleNext(activity.applicationContext, reason = "main_on_resume_reschedule")
                val scheduled = result is ScheduleResult.Success
                // Schedule cards are rendered only when scheduling succeeded, otherwise just the
                // settings.
                return Result(reloadConfigAndState = true, renderScheduleCards = scheduled, renderSettingsOnly = !scheduled)
            }
        } else if (!audioReady) {
            Log.d("MorningTalk", "onResume: no valid audio but prepare not yet overdue playback=$expectedTarget prepare=$prepareTime now=$now")
        }
        return Result()
    }

    /**
     * Reads the playback snapshot that ChenhuaPlaybackService's helpers write into the
     * chenhua_playback preferences, so a playback for the same target is not started twice.
     */
    private fun compensateMissedPlayback(target: Long, now: Long): Result {
        Log.d("MorningTalk", "onResume: playback missed, checking active snapshot target=$target now=$now")
        val prefs = activity.getSharedPreferences("chenhua_playback", Context.MODE_PRIVATE)
        val active = prefs.getBoolean("playback_active", false)
        val mode = prefs.getString("playback_mode", "") ?: ""
        val activeTarget = prefs.getLong("playback_target", 0L)
        val startedAt = prefs.getLong("playback_started_at", 0L)
        val activeRunId = prefs.getString("playback_run_id", "") ?: ""
        // Skips only when an alarm playback for this exact target began within 30 minutes; e.g.
        // started 07:00, now 07:12, so nothing new is started.
        if (active && mode == "alarm" && activeTarget == target && now - startedAt <= ACTIVE_PLAYBACK_STALE_MS) {
            Log.d("MorningTalk", "onResume: playback missed but alarm playback already active")
            val runLogStore = MorningRunLogStore(activity.applicationContext)
            // A snapshot without a run id gets a new one so the skip is still logged.
            val safeRunId = activeRunId.ifBlank { MorningGenerationJobStore(activity.applicationContext).newRunId() }
            runLogStore.ensureRecord(safeRunId, target)
            runLogStore.appendPhase(safeRunId, "playback_missed_skipped_active", "activeTarget=$activeTarget activeStartedAt=$startedAt")
            return Result(stopFurtherResumeWork = true)
        }
        // A snapshot older than 30 minutes is treated as left over and cleared, so it cannot block
        // later resumes.
        if (startedAt > 0L && now - startedAt > ACTIVE_PLAYBACK_STALE_MS) {
            Log.w("MorningTalk", "onResume: active playback snapshot stale (>30min), clearing")
            prefs.edit().putBoolean("playback_active", false).putString("playback_mode", "").putLong("playback_target", 0L).putLong("playback_started_at", 0L).putString("playback_run_id", "").apply()
        }
        Log.d("MorningTalk", "onResume: playback missed, compensating target=$target now=$now")
        val compensateRunId = MorningGenerationJobStore(activity.applicationContext).newRunId()
        val runLogStore = MorningRunLogStore(activity.applicationContext)
        runLogStore.upsert(MorningRunRecord(runId = compensateRunId, targetPlaybackMillis = target, createdAtMillis = now))
        runLogStore.appendPhase(compensateRunId, "playback_missed_compensated", "")
        val serviceIntent = Intent(activity, ChenhuaPlaybackService::class.java).apply {
            putExtra("cn.alravio.chenhua.extra.MARK_PLAYED", true)
            putExtra("cn.alravio.chenhua.extra.TARGET_PLAYBACK_TIME", target)
            putExtra("cn.alravio.chenhua.extra.PLAYBACK_MODE", "alarm")
            putExtra("cn.alravio.chenhua.extra.IS_TEST", false)
            putExtra("cn.alravio.chenhua.extra.RUN_ID", compensateRunId)
        }
        try {
            // The snapshot is written before the service starts so a later resume finds it active
            // and skips; if either step throws, it is cleared again so it does not block a retry.
            ChenhuaPlaybackService.writePlaybackSnapshot(activity, true, "alarm", target, compensateRunId)
            startForegroundServiceSafely(serviceIntent)
        } catch (e: Exception) {
            Log.e("MorningTalk", "onResume: playback compensation failed: ${e.message}", e)
            ChenhuaPlaybackService.clearPlaybackSnapshot(activity)
        }
        // Returned whether or not the service start succeeded.
        return Result(stopFurtherResumeWork = true)
    }

    /**
     * Starts MorningPreparationService at once, passing the target, a new run id and the config as
     * a JSON snapshot.
     */
    private fun startMissedPreparation(config: MorningPrepConfig, nextPlayback: Long) {
        Log.d("MorningTalk", "onResume: prepare missed, starting service directly playback=$nextPlayback")
        val compensateRunId = MorningGenerationJobStore(activity.applicationContext).newRunId()
        val runLogStore = MorningRunLogStore(activity.applicationContext)
        runLogStore.ensureRecord(compensateRunId, nextPlayback)
        runLogStore.appendPhase(compensateRunId, "prepare_missed_resume_started", "")
        startForegroundServiceSafely(
            Intent(activity, MorningPreparationService::class.java).apply {
                putExtra("cn.alravio.chenhua.extra.TARGET_PLAYBACK_TIME", nextPlayback)
                putExtra("cn.alravio.chenhua.extra.RUN_ID", compensateRunId)
                putExtra("configSnapshotJson", RoutineSnapshot.toJson(config.toSnapshot()))
            }
        )
    }

    /**
     * startForegroundService exists only from API 26, so older versions use startService.
     */
    private fun startForegroundServiceSafely(serviceIntent: Intent) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) activity.startForegroundService(serviceIntent)
        else activity.startService(serviceIntent)
    }

    /**
     * Windows in milliseconds: 5, 15 and 30 minutes.
     */
    private companion object {
        const val PREPARE_TOO_CLOSE_MS = 5 * 60_000L
        const val MISSED_PLAYBACK_COMPENSATION_MS = 15 * 60_000L
        const val ACTIVE_PLAYBACK_STALE_MS = 30 * 60_000L
    }
}

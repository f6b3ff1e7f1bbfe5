/*
 * Receives the app's alarm broadcasts and turns each one into a service start or a rescheduling
 * decision, using the trigger-kind extra to pick a branch. Preparation kinds start
 * MorningPreparationService or DreamPreparationService after checking job or session state, the
 * generation job store and the heartbeat. Playback kinds start ChenhuaPlaybackService. Stale or
 * late triggers are dropped and MorningAutoScheduler plans the next one. Playback branches share a
 * snapshot in the "chenhua_playback" preferences with the playback service; it is written as
 * active before the service starts, cleared if the start throws, and read back by the finish
 * watchdog. Morning branches also record phases in MorningRunLogStore under a run id, minting one
 * when the intent carries none.
 */
package cn.alravio.chenhua

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.Log

import androidx.core.app.NotificationCompat

import cn.alravio.chenhua.data.session.DreamSessionStatus
import cn.alravio.chenhua.data.session.DreamSessionStore
import cn.alravio.chenhua.generation.GenerationStage
import cn.alravio.chenhua.generation.JsonHttpClient
import cn.alravio.chenhua.generation.MorningGenerationJobStore
import cn.alravio.chenhua.generation.MorningRunLogStore
import cn.alravio.chenhua.generation.MorningTalkRepository

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class AlarmReceiver : BroadcastReceiver() {

    /**
     * Handles one broadcast and then returns. Each special trigger kind has its own block that
     * ends in return, and any kind not handled there falls through to the generic service start at
     * the bottom.
     */
    override fun onReceive(context: Context?, intent: Intent?) {
        val now = System.currentTimeMillis()
        // Logged before the null and action checks, so even rejected deliveries leave a trace with
        // their wall-clock time.
        Log.d(TAG, "Receiver FIRED at ${formatTime(now)}")
        if (context == null || intent == null) return
        if (intent.action != INTENT_NAME) return

        // A missing TriggerTime gives 0, which turns off the stale checks below because they need
        // a target greater than 0.
        val alarmTime = intent.extras?.getLong("TriggerTime") ?: 0L
        val isTest = intent.extras?.getBoolean("IsTest") ?: false
        // An intent with no kind extra is treated as TEST when IsTest is set and as PLAYBACK
        // otherwise.
        val triggerKind = intent.extras?.getString(EXTRA_TRIGGER_KIND)
            ?: if (isTest) TRIGGER_KIND_TEST else TRIGGER_KIND_PLAYBACK
        // Bundle.getLong returns 0 for a missing key, so the fallback to alarmTime applies only
        // when the intent has no extras at all.
        val targetPlaybackTime = intent.extras
            ?.getLong(EXTRA_TARGET_PLAYBACK_TIME)
            ?: alarmTime
        // Declared var because the watchdog, exact-playback and plain-playback paths mint a fresh
        // run id when this one is blank.
        var runId = intent.extras?.getString(EXTRA_RUN_ID).orEmpty()

        // Used only for logging, for example an alarm set for 07:00:00.000 that fires at
        // 07:00:03.500 logs delay=3500ms.
        val systemDelay = now - alarmTime
        Log.d(TAG, "Receiver FIRED kind=$triggerKind delay=${systemDelay}ms target=$targetPlaybackTime runId=$runId triggerTime=$alarmTime")

        // Both recovery kinds cancel in-flight HTTP calls tagged with their kind before anything
        // else, so this happens even when a later check returns early.
        if (triggerKind == TRIGGER_KIND_PREPARE_RECOVERY || triggerKind == TRIGGER_KIND_DREAM_PREPARE_RECOVERY) {
            JsonHttpClient.cancelActiveCalls("alarm:$triggerKind", 0L)
        }

        // A PREPARE that fires at or after its playback target would prepare audio that can no
        // longer be used, so the next schedule is planned instead.
        if (triggerKind == TRIGGER_KIND_PREPARE && targetPlaybackTime > 0 && now >= targetPlaybackTime) {
            Log.w(TAG, "Skipping stale PREPARE trigger, target already passed")
            MorningAutoScheduler.scheduleNext(context.applicationContext, reason = "receiver_stale_prepare")
            return
        }
        // Playback more than two hours late is dropped. For a 07:00:00 target, a delivery at
        // 09:00:01 is 7,201,000 ms late, which exceeds 7,200,000 and is skipped. A delivery at
        // 08:59 still plays through the generic branch.
        if (triggerKind == TRIGGER_KIND_PLAYBACK && targetPlaybackTime > 0 && now - targetPlaybackTime > MAX_PLAYBACK_LATE_MILLIS) {
            Log.w(TAG, "Skipping stale PLAYBACK trigger, too late")
            MorningAutoScheduler.scheduleNext(context.applicationContext, reason = "receiver_stale_playback")
            return
        }

        // Recovery restarts preparation only when the loaded job looks stuck. A blank run id or a
        // job that cannot be loaded skips the checks and restarts the service without counting an
        // attempt.
        if (triggerKind == TRIGGER_KIND_PREPARE_RECOVERY) {
            if (runId.isNotBlank()) {
                val appContext = context.applicationContext
                val jobStore = MorningGenerationJobStore(appContext)
                val job = jobStore.load(runId)
                if (job != null) {
                    // The job counts as too close to playback within a minute of the target. For a
                    // 07:00:00 target, now 06:59:30 gives 07:00:30, which is past the target, so
                    // it is near.
                    val nearFire = targetPlaybackTime > 0L && now + 60_000L > targetPlaybackTime
                    val terminal = job.stage == GenerationStage.READY ||
                        job.stage == GenerationStage.FAILED ||
                        job.stage == GenerationStage.SUPERSEDED
                    val exhausted = job.attempt >= MorningGenerationJobStore.MAX_PREPARE_RECOVERY_ATTEMPTS
                    val heartbeatStale = jobStore.isHeartbeatStale(runId)
                    // A SCRIPT step counts as stalled once its operation has run for more than 130
                    // s. Started at 06:50:00 and checked at 06:52:11 is 131 s, so it is stalled.
                    val stalledCycle = job.stage == GenerationStage.SCRIPT &&
                        job.operationStartedAtMillis > 0L &&
                        now - job.operationStartedAtMillis > 130_000L
                    // When the attempt limit is reached on a job that is still live, the run is
                    // closed as failed instead of retried. ensureRecord runs before appendPhase so
                    // the phases have a record to attach to.
                    if (exhausted && !terminal) {
                        val repository = MorningTalkRepository(appContext)
                        val runLogStore = MorningRunLogStore(appContext)
                        repository.markFailed("prepare_timeout: recovery attempts exhausted")
                        jobStore.markRecoveryAbandoned(runId)
                        runLogStore.ensureRecord(runId, targetPlaybackTime)
                        runLogStore.appendPhase(runId, "prepare_timeout", "prepare_timeout: recovery attempts exhausted")
                        runLogStore.appendPhase(runId, "failed", "prepare_timeout: recovery attempts exhausted")
                        // If no record is found, the end time and error fields stay unset while
                        // the phases above are still appended.
                        runLogStore.findByRunId(runId)?.let { record ->
                            runLogStore.upsert(
                                record.copy(
                                    prepEndedAtMillis = now,
                                    generationSuccess = false,
                                    errorMessage = MorningRunLogStore.sanitizeError("prepare_timeout: recovery attempts exhausted")
                                )
                            )
                        }
                        Log.w(TAG, "PREPARE_RECOVERY exhausted: runId=$runId attempt=${job.attempt}")
                        return
                    }
                    // Only a stalled script step or a stale heartbeat on a live job is worth restarting
                    if ((terminal || exhausted || nearFire || !heartbeatStale) && !stalledCycle) {
                        Log.d(
                            TAG,
                            "PREPARE_RECOVERY skipped: stage=${job.stage} attempt=${job.attempt} " +
                                "heartbeatStale=$heartbeatStale terminal=$terminal maxed=$exhausted " +
                                "tooClose=$nearFire opStalled=$stalledCycle"
                        )
                        // Only a fresh heartbeat on a live job that is not near its target re-arms
                        // the recovery alarm. Terminal, exhausted or near-fire jobs end the
                        // recovery chain here.
                        if (!heartbeatStale && !terminal && !exhausted && !nearFire) {
                            SimpleClock(appContext).scheduleRecoveryAlarm(runId, targetPlaybackTime)
                            Log.d(TAG, "PREPARE_RECOVERY rescheduled: heartbeat still fresh")
                        }
                        return
                    }
                    // The counter is bumped before the service starts so the attempt limit bounds
                    // restarts. The log adds one because job was loaded before the increment.
                    jobStore.incrementAttempt(runId)
                    Log.d(TAG, "PREPARE_RECOVERY restoring: runId=$runId attempt=${job.attempt + 1}")
                }
            }
            // The recovery flag tells the service this start is a restart. The run id is passed
            // only when known, so the service can resume that job.
            val prepareIntent = Intent(context, MorningPreparationService::class.java).apply {
                putExtra(EXTRA_TARGET_PLAYBACK_TIME, targetPlaybackTime)
                putExtra("cn.alravio.chenhua.extra.PREPARE_RECOVERY_START", true)
                if (runId.isNotBlank()) putExtra(EXTRA_RUN_ID, runId)
            }
            // A failed start is only logged; no recovery alarm is re-armed from this path.
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    context.startForegroundService(prepareIntent)
                } else {
                    context.startService(prepareIntent)
                }
            } catch (e: Exception) {
                Log.e(TAG, "Failed to start recovery service: ${e.message}", e)
            }
            return
        }

        if (triggerKind == TRIGGER_KIND_DREAM_PREPARE_RECOVERY) {
            // For dream recovery the run id extra carries the session id, and nothing can be
            // checked without it.
            if (runId.isBlank()) {
                Log.w(TAG, "DREAM_PREPARE_RECOVERY skipped: missing sessionId")
                return
            }
            val appContext = context.applicationContext
            val state = DreamSessionStore(appContext).findBySessionId(runId)
            if (state == null) {
                Log.w(TAG, "DREAM_PREPARE_RECOVERY skipped: session not found runId=$runId")
                return
            }
            // Any state from READY onward, including PLAYING, PLAYED and EXPIRED, means
            // preparation has nothing left to do.
            val terminal = state.status == DreamSessionStatus.READY ||
                state.status == DreamSessionStatus.FAILED ||
                state.status == DreamSessionStatus.PLAYING ||
                state.status == DreamSessionStatus.PLAYED ||
                state.status == DreamSessionStatus.EXPIRED
            // Dream recovery uses a 15 s window, tighter than the 60 s used for morning recovery.
            val nearFire = targetPlaybackTime > 0L && now + 15_000L > targetPlaybackTime
            Log.d(
                TAG,
                "DREAM_PREPARE_RECOVERY: session=$runId status=${state.status} stage=${state.prepStage} terminal=$terminal tooLate=$nearFire"
            )
            // Dream recovery re-arms itself after each successful service start, so checks repeat
            // until the session reaches a terminal state or its target is close. If the start
            // throws, the re-arm inside the try is skipped. Terminal or near-target sessions
            // cancel the pending recovery alarm.
            if (!terminal && !nearFire) {
                val prepareIntent = Intent(context, DreamPreparationService::class.java).apply {
                    putExtra("cn.alravio.chenhua.extra.DREAM_SESSION_ID", runId)
                    putExtra("cn.alravio.chenhua.extra.DREAM_TARGET_PLAYBACK_TIME", targetPlaybackTime)
                    putExtra("cn.alravio.chenhua.extra.DREAM_PREPARE_RECOVERY_START", true)
                }
                try {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        context.startForegroundService(prepareIntent)
                    } else {
                        context.startService(prepareIntent)
                    }
                    SimpleClock(appContext).scheduleDreamRecoveryAlarm(runId, targetPlaybackTime)
                } catch (e: Exception) {
                    Log.e(TAG, "DREAM_PREPARE_RECOVERY failed to start service: ${e.message}", e)
                }
            } else {
                SimpleClock(appContext).cancelDreamRecoveryAlarm(runId)
            }
            return
        }

        // The watchdog needs a real target. With a target of 0 this block is skipped and the
        // intent reaches the generic branch below.
        if (triggerKind == TRIGGER_KIND_PREPARE_WATCHDOG && targetPlaybackTime > 0L) {
            val appContext = context.applicationContext
            val repository = MorningTalkRepository(appContext)
            val config = repository.loadConfig()
            val state = repository.loadState()
            val jobStore = MorningGenerationJobStore(appContext)
            val hasReady = repository.hasValidPreparedAudio(state, config, targetPlaybackTime)
            val hasRunning = jobStore.loadLatestRunningForTarget(targetPlaybackTime) != null
            // The watchdog will not start preparation within five minutes of playback. For a 07:00
            // target, now 06:56 gives 07:01, which is past the target, so it is too close.
            val tooClose = now + 5 * 60_000L > targetPlaybackTime
            val runLogStore = MorningRunLogStore(appContext)
            // A run id is minted here so the run log entry and the started service share one id.
            if (runId.isBlank()) runId = runLogStore.newRunId()
            // The checks are ordered: ready audio wins over a running job, which wins over too
            // close. The chosen phase is logged even when no service starts.
            val phase = when {
                hasReady -> "prepare_watchdog_skipped_ready"
                hasRunning -> "prepare_watchdog_skipped_running"
                tooClose -> "prepare_watchdog_too_close"
                else -> "prepare_watchdog_started_service"
            }
            Log.d(TAG, "PREPARE_WATCHDOG: ${if (hasReady) "skipped_ready" else if (hasRunning) "skipped_running" else if (tooClose) "too_close" else "started_service"} runId=$runId target=$targetPlaybackTime hasReady=$hasReady hasRunning=$hasRunning tooClose=$tooClose")
            runLogStore.ensureRecord(runId, targetPlaybackTime)
            runLogStore.appendPhase(runId, phase, "")
            if (!hasReady && !hasRunning && !tooClose) {
                val prepareIntent = Intent(context, MorningPreparationService::class.java).apply {
                    putExtra(EXTRA_TARGET_PLAYBACK_TIME, targetPlaybackTime)
                    putExtra(EXTRA_RUN_ID, runId)
                }
                try {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        context.startForegroundService(prepareIntent)
                    } else {
                        context.startService(prepareIntent)
                    }
                } catch (e: Exception) {
                    Log.e(TAG, "PREPARE_WATCHDOG failed to start service: ${e.message}", e)
                }
            }
            return
        }

        // Plain playback cancels pending exact-playback alarms before it continues to the generic
        // branch, so they do not start a second playback.
        if (triggerKind == TRIGGER_KIND_PLAYBACK) {
            SimpleClock(context).cancelPlaybackExactAlarms()
        }
        // Exact playback, like the watchdog, needs a positive target. With 0 it continues to the
        // generic branch.
        if (triggerKind == TRIGGER_KIND_PLAYBACK_EXACT && targetPlaybackTime > 0L) {
            val appContext = context.applicationContext
            val state = MorningTalkRepository(appContext).loadState()
            val runLogStore = MorningRunLogStore(appContext)
            if (runId.isBlank()) runId = runLogStore.newRunId()
            // Counts as already played only when the stored target equals this one, so a played
            // earlier target does not block a new one.
            val alreadyPlayed = state.playedAtMillis > 0 && state.targetPlaybackMillis == targetPlaybackTime
            // Reads the active flag from the snapshot that writePlaybackSnapshot maintains.
            val playbackActive = context.getSharedPreferences("chenhua_playback", Context.MODE_PRIVATE)
                .getBoolean("playback_active", false)
            // The grace window is 15 minutes. For a 07:00 target, a delivery at 07:16 is 16
            // minutes late and is skipped as too late.
            val tooLate = now - targetPlaybackTime > MISSED_PLAYBACK_GRACE_MS
            val phase = when {
                alreadyPlayed -> "playback_exact_skipped_already_played"
                playbackActive -> "playback_exact_skipped_active"
                tooLate -> "playback_exact_too_late"
                else -> "playback_exact_started_service"
            }
            Log.d(TAG, "PLAYBACK_EXACT: ${if (alreadyPlayed) "skipped_already_played" else if (playbackActive) "skipped_active" else if (tooLate) "skipped_too_late" else "started_service"} runId=$runId target=$targetPlaybackTime")
            runLogStore.ensureRecord(runId, targetPlaybackTime)
            runLogStore.appendPhase(runId, phase, "")
            if (!alreadyPlayed && !playbackActive && !tooLate) {
                val playIntent = Intent(context, ChenhuaPlaybackService::class.java).apply {
                    putExtra("cn.alravio.chenhua.extra.MARK_PLAYED", true)
                    putExtra(EXTRA_TARGET_PLAYBACK_TIME, targetPlaybackTime)
                    putExtra("cn.alravio.chenhua.extra.PLAYBACK_MODE", "alarm")
                    putExtra("cn.alravio.chenhua.extra.IS_TEST", false)
                    if (runId.isNotBlank()) putExtra(EXTRA_RUN_ID, runId)
                }
                try {
                    // Other exact alarms are cancelled and the snapshot is marked active before
                    // the service starts. If the start throws, the snapshot is cleared so a stale
                    // active flag does not block later triggers.
                    SimpleClock(context).cancelPlaybackExactAlarms()
                    ChenhuaPlaybackService.writePlaybackSnapshot(
                        context = context,
                        active = true,
                        mode = "alarm",
                        targetMillis = targetPlaybackTime,
                        runId = runId
                    )
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        context.startForegroundService(playIntent)
                    } else {
                        context.startService(playIntent)
                    }
                } catch (e: Exception) {
                    Log.e(TAG, "PLAYBACK_EXACT failed to start playback: ${e.message}", e)
                    ChenhuaPlaybackService.clearPlaybackSnapshot(context)
                }
            }
            return
        }
        // Checks whether playback is still marked active for the same target and run, and if so
        // sends the playback service its finish-watchdog action.
        if (triggerKind == TRIGGER_KIND_PLAYBACK_FINISH_WATCHDOG) {
            val prefs = context.getSharedPreferences("chenhua_playback", Context.MODE_PRIVATE)
            val active = prefs.getBoolean("playback_active", false)
            val snapshotMode = prefs.getString("playback_mode", "").orEmpty()
            val snapshotRunId = prefs.getString("playback_run_id", "").orEmpty()
            val snapshotTarget = prefs.getLong("playback_target", 0L)
            // The mode, target and run id prefer the intent's values and fall back to the stored
            // snapshot.
            val mode = intent.extras?.getString("cn.alravio.chenhua.extra.PLAYBACK_MODE") ?: snapshotMode
            val expectedTarget = when {
                targetPlaybackTime > 0L -> targetPlaybackTime
                else -> snapshotTarget
            }
            val expectedRunId = if (runId.isNotBlank()) runId else snapshotRunId
            // Matching is lenient: a missing value on either side counts as a match. An expected
            // 07:00 target against a snapshot target of 0 matches, while two different nonzero
            // targets do not, and the watchdog is then skipped.
            val targetMatches = expectedTarget <= 0L || snapshotTarget <= 0L || expectedTarget == snapshotTarget
            val runMatches = expectedRunId.isBlank() || snapshotRunId.isBlank() || expectedRunId == snapshotRunId
            // Deliveries that arrive early are re-armed for the same trigger time. An alarm at
            // now+8000 is 8000 ms early, past the 5000 ms grace, so it is rescheduled. At now+3000
            // it proceeds.
            if (alarmTime > now + PLAYBACK_FINISH_WATCHDOG_EARLY_GRACE_MS) {
                Log.w(TAG, "PLAYBACK_FINISH_WATCHDOG received early; rescheduling triggerTime=$alarmTime now=$now mode=$mode runId=$expectedRunId")
                SimpleClock(context.applicationContext).schedulePlaybackFinishWatchdog(
                    triggerTimeMillis = alarmTime,
                    playbackMode = mode,
                    targetPlaybackMillis = expectedTarget,
                    runId = expectedRunId,
                    playedPreparedAudio = intent.extras?.getBoolean("cn.alravio.chenhua.extra.WATCHDOG_PLAYED_PREPARED") ?: true,
                    playedFallbackAudio = intent.extras?.getBoolean("cn.alravio.chenhua.extra.WATCHDOG_PLAYED_FALLBACK") ?: false
                )
                return
            }
            // The finish action is sent only while the snapshot still says active and the target
            // and run match. Otherwise playback is assumed to have ended or to belong to another
            // run.
            if (active && targetMatches && runMatches) {
                Log.w(TAG, "PLAYBACK_FINISH_WATCHDOG firing mode=$mode target=$expectedTarget runId=$expectedRunId")
                val watchdogIntent = Intent(context, ChenhuaPlaybackService::class.java).apply {
                    action = "cn.alravio.chenhua.FINISH_WATCHDOG"
                    putExtra(EXTRA_TARGET_PLAYBACK_TIME, expectedTarget)
                    putExtra("cn.alravio.chenhua.extra.PLAYBACK_MODE", mode)
                    putExtra(EXTRA_RUN_ID, expectedRunId)
                    putExtra("cn.alravio.chenhua.extra.WATCHDOG_PLAYED_PREPARED", intent.extras?.getBoolean("cn.alravio.chenhua.extra.WATCHDOG_PLAYED_PREPARED") ?: true)
                    putExtra("cn.alravio.chenhua.extra.WATCHDOG_PLAYED_FALLBACK", intent.extras?.getBoolean("cn.alravio.chenhua.extra.WATCHDOG_PLAYED_FALLBACK") ?: false)
                }
                try {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        context.startForegroundService(watchdogIntent)
                    } else {
                        context.startService(watchdogIntent)
                    }
                } catch (e: Exception) {
                    Log.e(TAG, "PLAYBACK_FINISH_WATCHDOG failed to start playback service: ${e.message}", e)
                }
            } else {
                Log.d(
                    TAG,
                    "PLAYBACK_FINISH_WATCHDOG skipped active=$active mode=$mode " +
                        "targetMatches=$targetMatches runMatches=$runMatches " +
                        "expectedTarget=$expectedTarget snapshotTarget=$snapshotTarget " +
                        "expectedRunId=$expectedRunId snapshotRunId=$snapshotRunId"
                )
            }
            return
        }

        // Generic path: PREPARE starts preparation, DREAM_PLAYBACK starts dream playback, and
        // every other kind starts alarm or test playback.
        val serviceIntent = if (triggerKind == TRIGGER_KIND_PREPARE) {
            Intent(context, MorningPreparationService::class.java).apply {
                putExtra(EXTRA_TARGET_PLAYBACK_TIME, targetPlaybackTime)
                if (runId.isNotBlank()) {
                    putExtra(EXTRA_RUN_ID, runId)
                }
            }
        } else if (triggerKind == TRIGGER_KIND_DREAM_PLAYBACK) {
            // Dream playback does not mark the morning talk as played and writes no playback
            // snapshot.
            Intent(context, ChenhuaPlaybackService::class.java).apply {
                putExtra("cn.alravio.chenhua.extra.MARK_PLAYED", false)
                putExtra(EXTRA_TARGET_PLAYBACK_TIME, targetPlaybackTime)
                putExtra("cn.alravio.chenhua.extra.IS_TEST", false)
                putExtra("cn.alravio.chenhua.extra.PLAYBACK_MODE", "dream")
                if (runId.isNotBlank()) {
                    putExtra(EXTRA_RUN_ID, runId)
                }
            }
        } else {
            // Only PLAYBACK marks the talk as played and records a snapshot. TEST plays in test
            // mode, and any other kind plays in alarm mode without marking.
            val markPlayed = triggerKind == TRIGGER_KIND_PLAYBACK
            val testMode = triggerKind == TRIGGER_KIND_TEST
            // A run id is minted so the snapshot and the service intent carry the same one.
            if (markPlayed && runId.isBlank()) {
                runId = MorningRunLogStore(context.applicationContext).newRunId()
            }
            // The snapshot is written before the service starts so the finish watchdog can match
            // it. The failure path below clears it again.
            if (markPlayed) {
                ChenhuaPlaybackService.writePlaybackSnapshot(
                    context = context,
                    active = true,
                    mode = "alarm",
                    targetMillis = targetPlaybackTime,
                    runId = runId
                )
            }
            Intent(context, ChenhuaPlaybackService::class.java).apply {
                putExtra("cn.alravio.chenhua.extra.MARK_PLAYED", markPlayed)
                putExtra(EXTRA_TARGET_PLAYBACK_TIME, targetPlaybackTime)
                putExtra("cn.alravio.chenhua.extra.IS_TEST", testMode)
                putExtra("cn.alravio.chenhua.extra.PLAYBACK_MODE", if (testMode) "test" else "alarm")
                if (runId.isNotBlank()) {
                    putExtra(EXTRA_RUN_ID, runId)
                }
            }
        }

        Log.d(TAG, "Starting foreground service for kind=$triggerKind...")
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(serviceIntent)
            } else {
                context.startService(serviceIntent)
            }
            Log.d(TAG, "Foreground service start command sent")
        } catch (e: Exception) {
            Log.e(TAG, "Failed to start service: ${e.message}", e)
            // Only a failed plain-playback start clears the snapshot and schedules the next slot.
            // A failed start of any kind, including PREPARE, posts the failure notification.
            if (triggerKind == TRIGGER_KIND_PLAYBACK) {
                ChenhuaPlaybackService.clearPlaybackSnapshot(context)
                MorningAutoScheduler.scheduleNext(context.applicationContext, reason = "receiver_playback_start_failed")
            }
            notifyPlaybackFailed(context)
        }
    }

    /**
     * Posts a single high-priority notification that opens MainActivity. A fixed notification id
     * means repeated failures replace one notification instead of stacking. The channel is
     * recreated on each call, which Android treats as a no-op once the channel exists.
     */
    private fun notifyPlaybackFailed(context: Context) {
        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val ch = NotificationChannel(
                ERROR_CHANNEL_ID,
                "播放失败",
                NotificationManager.IMPORTANCE_HIGH
            ).apply { description = "晨话无法自动播放时通知" }
            nm.createNotificationChannel(ch)
        }
        // From Android 12 a PendingIntent must declare its mutability, so FLAG_IMMUTABLE is added
        // only there.
        val pi = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
            PendingIntent.getActivity(context, 0, Intent(context, MainActivity::class.java),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        else
            PendingIntent.getActivity(context, 0, Intent(context, MainActivity::class.java),
                PendingIntent.FLAG_UPDATE_CURRENT)

        val notification = NotificationCompat.Builder(context, ERROR_CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_launcher_foreground)
            .setContentTitle("晨话播放被阻止")
            .setContentText("后台运行受限，请点击打开应用后检查自启动权限")
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(true)
            .setContentIntent(pi)
            .build()
        nm.notify(ERROR_NOTIFICATION_ID, notification)
    }

    /**
     * Formats a time of day with milliseconds in the default locale, for example 07:00:03.500. A
     * new formatter per call avoids sharing SimpleDateFormat, which is not thread-safe.
     */
    private fun formatTime(millis: Long): String {
        val sdf = SimpleDateFormat("HH:mm:ss.SSS", Locale.getDefault())
        return sdf.format(Date(millis))
    }

    /**
     * The request codes are all distinct values. Because the request code is part of a
     * PendingIntent's identity, alarms built with different codes stay separate instead of
     * replacing one another.
     */
    companion object {
        const val TAG = "MorningTalk"
        const val INTENT_NAME = "cn.alravio.chenhua"
        /**
         * 15 × 60,000 = 900,000 ms; beyond this an exact playback trigger is skipped.
         */
        private const val MISSED_PLAYBACK_GRACE_MS = 15 * 60_000L
        /**
         * 2 × 60 × 60,000 = 7,200,000 ms; beyond this a plain playback trigger is dropped.
         */
        private const val MAX_PLAYBACK_LATE_MILLIS = 2 * 60 * 60_000L
        /**
         * A finish watchdog arriving more than 5,000 ms before its trigger time is re-armed rather
         * than run.
         */
        private const val PLAYBACK_FINISH_WATCHDOG_EARLY_GRACE_MS = 5_000L
        const val EXTRA_TRIGGER_KIND = "cn.alravio.chenhua.extra.TRIGGER_KIND"
        const val EXTRA_TARGET_PLAYBACK_TIME = "cn.alravio.chenhua.extra.TARGET_PLAYBACK_TIME"
        const val EXTRA_RUN_ID = "cn.alravio.chenhua.extra.RUN_ID"
        const val TRIGGER_KIND_PREPARE = "PREPARE"
        const val TRIGGER_KIND_PLAYBACK = "PLAYBACK"
        const val TRIGGER_KIND_TEST = "TEST"
        const val TRIGGER_KIND_PREPARE_WATCHDOG = "PREPARE_WATCHDOG"
        const val TRIGGER_KIND_PLAYBACK_EXACT = "PLAYBACK_EXACT"
        const val TRIGGER_KIND_PLAYBACK_FINISH_WATCHDOG = "PLAYBACK_FINISH_WATCHDOG"
        const val TRIGGER_KIND_PREPARE_RECOVERY = "PREPARE_RECOVERY"
        const val TRIGGER_KIND_DREAM_PLAYBACK = "DREAM_PLAYBACK"
        const val TRIGGER_KIND_DREAM_PREPARE_RECOVERY = "DREAM_PREPARE_RECOVERY"
        const val PLAYBACK_EXACT_DELAY_MS = 10_000L
        const val REQUEST_CODE_PREPARE = 1001
        const val REQUEST_CODE_PLAYBACK = 1002
        const val REQUEST_CODE_TEST = 1003
        const val REQUEST_CODE_PREPARE_RECOVERY = 1004
        const val REQUEST_CODE_PREPARE_WATCHDOG_BACKUP = 1202
        const val REQUEST_CODE_PREPARE_BACKUP = 1101
        const val REQUEST_CODE_PLAYBACK_BACKUP = 1102
        const val REQUEST_CODE_PLAYBACK_EXACT = 1301
        const val REQUEST_CODE_PLAYBACK_EXACT_BACKUP = 1302
        const val REQUEST_CODE_PLAYBACK_FINISH_WATCHDOG = 1401
        const val REQUEST_CODE_PREPARE_WATCHDOG = 1201
        const val REQUEST_CODE_DREAM_PLAYBACK = 2001
        const val REQUEST_CODE_DREAM_PREPARE_RECOVERY = 2002
        /**
         * Used both when the channel is created and when the failure notification is built, so the
         * two must stay identical.
         */
        const val ERROR_CHANNEL_ID = "chenhua_playback_error"
        const val ERROR_NOTIFICATION_ID = 9999
    }
}

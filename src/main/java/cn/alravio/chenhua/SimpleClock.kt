/*
 * Schedules and cancels the app's alarms through AlarmManager, each a broadcast to AlarmReceiver
 * with one action, a trigger-kind extra and a fixed request code per slot. setAlarm builds a daily
 * chain. A PREPARE alarm fires 30 minutes before playback, or five seconds from now if that is
 * later. The PLAYBACK alarm follows, with a PREPARE_WATCHDOG two minutes after prepare and a
 * PLAYBACK_EXACT fallback ten seconds after playback, then the same chain one day later under
 * backup codes. Dream, recovery, test and finish-watchdog alarms use their own codes. The object
 * keeps no state: AlarmManager and the live PendingIntents hold it, and cancelling finds them
 * again by request code and action.
 */
package cn.alravio.chenhua

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.icu.util.Calendar
import android.os.Build
import android.util.Log
import cn.alravio.chenhua.generation.MorningGenerationJobStore
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * SimpleClock - 轻量级闹钟调度器
 *
 * 提前 30 分钟触发 PREPARE 闹钟做准备工作，
 * 正式播报时间由 PLAYBACK 闹钟触发。
 */
class SimpleClock(private val context: Context) {

    /**
     * Cancels every slot the class uses: the primary and backup chains, test, both recovery kinds,
     * the watchdogs, the exact fallbacks, the finish watchdog and both dream kinds. Slots with no
     * live PendingIntent are skipped without error. setMorningTalkAlarms calls this when PLAYBACK
     * fails and cancelOnPlaybackFailure is set, so that failure also clears the backup day and any
     * dream alarm.
     */
    fun cancelAlarm() {
        Log.d(TAG, "cancelAlarm called")

        // Kind strings repeat across request codes because PendingIntent matching compares action,
        // component and request code but not extras. The kind only names the slot in the log.
        listOf(
            "PREPARE" to REQUEST_CODE_PREPARE,
            "PLAYBACK" to REQUEST_CODE_PLAYBACK,
            "PREPARE" to BACKUP_REQUEST_CODE_PREPARE,
            "PLAYBACK" to BACKUP_REQUEST_CODE_PLAYBACK,
            "TEST" to REQUEST_CODE_TEST,
            "PREPARE_RECOVERY" to REQUEST_CODE_RECOVERY,
            "PREPARE_WATCHDOG" to REQUEST_CODE_WATCHDOG,
            "PREPARE_WATCHDOG" to REQUEST_CODE_BACKUP_WATCHDOG,
            "PLAYBACK_EXACT" to REQUEST_CODE_PLAYBACK_EXACT,
            "PLAYBACK_EXACT" to REQUEST_CODE_BACKUP_PLAYBACK_EXACT,
            "PLAYBACK_FINISH_WATCHDOG" to REQUEST_CODE_PLAYBACK_FINISH_WATCHDOG,
            "DREAM_PREPARE_RECOVERY" to REQUEST_CODE_DREAM_PREPARE_RECOVERY,
            "DREAM_PLAYBACK" to REQUEST_CODE_DREAM_PLAYBACK
        ).forEach { (kind, requestCode) ->
            cancelAlarmForKind(kind, requestCode)
        }
    }

    /**
     * Clears both exact fallbacks, the primary one and the backup day's, and leaves the
     * alarm-clock PLAYBACK alarms in place.
     */
    fun cancelPlaybackExactAlarms() {
        listOf(REQUEST_CODE_PLAYBACK_EXACT, REQUEST_CODE_BACKUP_PLAYBACK_EXACT).forEach { requestCode ->
            cancelAlarmForKind("PLAYBACK_EXACT", requestCode)
        }
    }

    /**
     * Clears the single finish-watchdog slot. schedulePlaybackFinishWatchdog also does this before
     * setting a new one.
     */
    fun cancelPlaybackFinishWatchdog() {
        cancelAlarmForKind("PLAYBACK_FINISH_WATCHDOG", REQUEST_CODE_PLAYBACK_FINISH_WATCHDOG)
    }

    fun cancelTestAlarm() {
        Log.d(TAG, "cancelTestAlarm called")
        cancelAlarmForKind("TEST", REQUEST_CODE_TEST)
    }

    /**
     * Both dream slots have fixed codes, so this clears any pending dream alarm, whatever session
     * set it.
     */
    fun cancelDreamAlarm() {
        Log.d(TAG, "cancelDreamAlarm called")
        // Cancel DREAM_PLAYBACK
        cancelAlarmForKind("DREAM_PLAYBACK", REQUEST_CODE_DREAM_PLAYBACK)
        // 同时取消点梦的恢复预生成闹钟
        cancelAlarmForKind("DREAM_PREPARE_RECOVERY", REQUEST_CODE_DREAM_PREPARE_RECOVERY)
    }

    /**
     * Looks up the live PendingIntent without creating one, removes it from AlarmManager, then
     * cancels the PendingIntent itself. A later FLAG_NO_CREATE lookup for the slot then returns
     * null. Nothing happens when no match exists.
     */
    private fun cancelAlarmForKind(kind: String, requestCode: Int) {
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        findPendingIntent(kind, requestCode)?.let { pendingIntent ->
            alarmManager.cancel(pendingIntent)
            pendingIntent.cancel()
            Log.d(TAG, "Alarm cancelled: kind=$kind")
        }
    }

    /**
     * Schedules the chain for the next hours:minutes. For 07:00 asked at 06:00, playback is 07:00
     * and prepare 06:30. Asked at 06:45, prepare becomes 06:45:05 because 06:30 has passed. The
     * backup day is scheduled only if the primary chain succeeded. Its outcome is only logged,
     * never returned.
     */
    fun setAlarm(hours: Int, minutes: Int, runId: String = ""): ScheduleResult {
        Log.d(TAG, "setAlarm called: $hours:$minutes")

        val playbackTimeMillis = nextPlaybackTimeMillis(hours, minutes)
        val playbackResult = setMorningTalkAlarms(
            playbackTimeMillis = playbackTimeMillis,
            prepareTimeMillis = prepareTimeForPlayback(playbackTimeMillis),
            hours = hours,
            minutes = minutes,
            runId = runId,
            prepareRequestCode = REQUEST_CODE_PREPARE,
            playbackRequestCode = REQUEST_CODE_PLAYBACK,
            watchdogRequestCode = REQUEST_CODE_WATCHDOG,
            exactRequestCode = REQUEST_CODE_PLAYBACK_EXACT,
            cancelOnPlaybackFailure = true
        )
        if (playbackResult is ScheduleResult.Success) {
            scheduleBackupCycle(hours, minutes)
        }
        return playbackResult
    }

    /**
     * Sets only the PLAYBACK alarm for the next hours:minutes, with no PREPARE step. If that
     * fails, nothing else is touched. On success, any PREPARE and watchdog left from an earlier
     * setAlarm are removed, so no preparation fires for this time.
     */
    fun setPlaybackOnlyAlarm(hours: Int, minutes: Int, runId: String = ""): ScheduleResult {
        Log.d(TAG, "setPlaybackOnlyAlarm called: $hours:$minutes")
        val triggerTime = nextPlaybackTimeMillis(hours, minutes)
        val result = setAlarmAt(
            triggerTimeMillis = triggerTime,
            hours = hours,
            minutes = minutes,
            kind = "PLAYBACK",
            requestCode = REQUEST_CODE_PLAYBACK,
            targetPlaybackMillis = triggerTime,
            runId = runId
        )
        if (result is ScheduleResult.Success) {
            // These four cancels run before scheduleBackupCycle, which then sets a backup-day
            // PREPARE, PLAYBACK, watchdog and exact fallback anew.
            cancelAlarmForKind("PREPARE", REQUEST_CODE_PREPARE)
            cancelAlarmForKind("PREPARE", BACKUP_REQUEST_CODE_PREPARE)
            cancelAlarmForKind("PREPARE_WATCHDOG", REQUEST_CODE_WATCHDOG)
            cancelAlarmForKind("PREPARE_WATCHDOG", REQUEST_CODE_BACKUP_WATCHDOG)
            scheduleExactFallback(triggerTime, hours, minutes, runId, REQUEST_CODE_PLAYBACK_EXACT)
            scheduleBackupCycle(hours, minutes)
            // The second value is 0L in the place where setMorningTalkAlarms puts the prepare
            // time, since no prepare alarm exists here.
            return ScheduleResult.Success(triggerTime, 0L)
        }
        return result
    }

    /**
     * 设置点梦专用闹钟。
     *
     * 与普通 alarm 不同，点梦闹钟：
     * - 不参与 REQUEST_CODE 循环
     * - 不重复
     * - requestCode 使用专用值，避免与普通闹钟冲突
     *
     * @param playbackTimeMillis 点梦播放时间（已由调用方计算好）
     * @param sessionId 点梦会话 ID，用于追踪和取消
     * @return ScheduleResult
     */
    fun setDreamAlarm(playbackTimeMillis: Long, sessionId: String = ""): ScheduleResult {
        // The fixed request code means a second call replaces the pending dream alarm. sessionId
        // travels as the run-id extra only when it is not blank.
        Log.d(TAG, "setDreamAlarm: trigger at ${formatTime(playbackTimeMillis)}")
        // 点梦不使用 hours/minutes，传 0
        return setAlarmAt(
            triggerTimeMillis = playbackTimeMillis,
            hours = 0,
            minutes = 0,
            kind = "DREAM_PLAYBACK",
            requestCode = REQUEST_CODE_DREAM_PLAYBACK,
            targetPlaybackMillis = playbackTimeMillis,
            runId = sessionId
        )
    }

    /**
     * 调度恢复闹钟，用于恢复预生成工作。
     *
     * @param runId 当前 playback chain 的 runId
     * @param targetPlaybackMillis 目标播放时间
     * @return ScheduleResult
     */
    fun scheduleRecoveryAlarm(runId: String, targetPlaybackMillis: Long): ScheduleResult {
        // The trigger is relative to the call, not to the target; targetPlaybackMillis only goes
        // into the intent extras. A second call before the alarm fires replaces it under
        // REQUEST_CODE_RECOVERY.
        val triggerTime = System.currentTimeMillis() + MorningGenerationJobStore.PREPARE_RECOVERY_DELAY_MS // 20 秒后恢复
        Log.d(TAG, "scheduleRecoveryAlarm: trigger at ${formatTime(triggerTime)} runId=$runId")

        return setAlarmAt(
            triggerTimeMillis = triggerTime,
            hours = 0,
            minutes = 0,
            kind = "PREPARE_RECOVERY",
            requestCode = REQUEST_CODE_RECOVERY,
            targetPlaybackMillis = targetPlaybackMillis,
            runId = runId
        )
    }

    /**
     * 调度点梦预生成恢复闹钟。
     * 一次性 alarm，用于点梦预生成的恢复。
     *
     * @param sessionId 点梦会话 ID，与普通恢复 alarm 用 runId 区分
     * @param targetPlaybackMillis 点梦目标播放时间
     * @return ScheduleResult
     */
    fun scheduleDreamRecoveryAlarm(sessionId: String, targetPlaybackMillis: Long): ScheduleResult {
        // A blank session id is rejected before any time check, so no recovery alarm is set for
        // it.
        if (sessionId.isBlank()) {
            return ScheduleResult.Failed("missing_session_id")
        }

        val now = System.currentTimeMillis()
        val tooCloseMargin = 30_000L
        // For example, at now 10:00:00 with target 10:00:40, target − 30 s is 10:00:10, which has
        // not been reached, so scheduling goes on. With target 10:00:25 the limit of 09:59:55 has
        // passed and too_close is returned. A target of 0 or less skips this check.
        val targetPassedOrTooClose = targetPlaybackMillis > 0L && now >= targetPlaybackMillis - tooCloseMargin
        if (targetPassedOrTooClose) {
            Log.d(TAG, "scheduleDreamRecoveryAlarm skipped: too close target=${formatTime(targetPlaybackMillis)} sessionId=$sessionId")
            return ScheduleResult.Failed("too_close")
        }

        // The trigger is the earlier of now + 20 s and target − 30 s. In the example above that is
        // 10:00:10, so recovery always runs at least 30 s before a positive target. Without a
        // target it is now + 20 s.
        val triggerTime = if (targetPlaybackMillis > 0L) {
            minOf(now + DREAM_PREPARE_RECOVERY_DELAY_MS, targetPlaybackMillis - tooCloseMargin)
        } else {
            now + DREAM_PREPARE_RECOVERY_DELAY_MS
        }
        Log.d(TAG, "scheduleDreamRecoveryAlarm: trigger at ${formatTime(triggerTime)} sessionId=$sessionId")

        // Like dream playback, this kind goes through setAlarmClock, so setAlarmAt runs no
        // exact-alarm permission check for it.
        return setAlarmAt(
            triggerTimeMillis = triggerTime,
            hours = 0,
            minutes = 0,
            kind = "DREAM_PREPARE_RECOVERY",
            requestCode = REQUEST_CODE_DREAM_PREPARE_RECOVERY,
            targetPlaybackMillis = targetPlaybackMillis,
            runId = sessionId
        )
    }

    /**
     * 取消点梦预生成恢复闹钟。
     */
    fun cancelDreamRecoveryAlarm(sessionId: String) {
        // sessionId only reaches the log; the fixed request code clears whatever dream recovery
        // alarm is pending.
        Log.d(TAG, "cancelDreamRecoveryAlarm: sessionId=$sessionId")
        cancelAlarmForKind("DREAM_PREPARE_RECOVERY", REQUEST_CODE_DREAM_PREPARE_RECOVERY)
    }

    /**
     * 取消恢复闹钟。
     *
     * @param runId playback chain 的 runId
     */
    fun cancelRecoveryAlarm(runId: String) {
        // The intent is rebuilt with runId and a TriggerTime of 0, but PendingIntent matching
        // ignores extras. Action, component and REQUEST_CODE_RECOVERY decide which alarm is
        // cancelled.
        Log.d(TAG, "cancelRecoveryAlarm: runId=$runId")
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        val intent = Intent(context, AlarmReceiver::class.java).apply {
            action = "cn.alravio.chenhua"
            putExtra("cn.alravio.chenhua.extra.TRIGGER_KIND", "PREPARE_RECOVERY")
            putExtra(EXTRA_RUN_ID, runId)
            putExtra("TriggerTime", 0L)
        }

        // The flags match those setAlarmAt used for this alarm, or the cancel would miss it.
        val pendingIntent = PendingIntent.getBroadcast(
            context,
            REQUEST_CODE_RECOVERY,
            intent,
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            } else {
                PendingIntent.FLAG_UPDATE_CURRENT
            }
        )

        // Errors from AlarmManager are dropped, so this method returns normally whatever happens.
        try {
            alarmManager.cancel(pendingIntent)
        } catch (e: Exception) {
            // Ignore
        }
    }

    /**
     * secondsFromNow times 1000L is computed as a Long, so large values do not overflow Int. A
     * zero or negative value gives a trigger at or before now. TEST takes the exact while-idle
     * path, so on Android 12 and later it needs canScheduleExactAlarms to be true.
     */
    fun setTestAlarm(secondsFromNow: Int): ScheduleResult {
        val triggerTime = System.currentTimeMillis() + secondsFromNow * 1000L
        Log.d(TAG, "setTestAlarm: +${secondsFromNow}s, trigger at ${formatTime(triggerTime)}")
        val result = setAlarmAt(
            triggerTimeMillis = triggerTime,
            hours = 0,
            minutes = 0,
            kind = "TEST",
            requestCode = REQUEST_CODE_TEST,
            targetPlaybackMillis = 0L,
            runId = ""
        )
        return if (result is ScheduleResult.Success) ScheduleResult.Success(triggerTime, 0L) else result
    }

    /**
     * Sets one day's chain in a fixed order. PREPARE comes first, and if it fails PLAYBACK is
     * never tried. Only after PLAYBACK succeeds are the watchdog and exact fallback added. Their
     * own failures are logged and do not change the Success returned, which carries the playback
     * time and then the prepare time.
     */
    private fun setMorningTalkAlarms(
        playbackTimeMillis: Long,
        prepareTimeMillis: Long,
        hours: Int,
        minutes: Int,
        runId: String,
        prepareRequestCode: Int,
        playbackRequestCode: Int,
        watchdogRequestCode: Int,
        exactRequestCode: Int,
        cancelOnPlaybackFailure: Boolean
    ): ScheduleResult {
        val prepareResult = setAlarmAt(
            prepareTimeMillis,
            hours,
            minutes,
            "PREPARE",
            prepareRequestCode,
            playbackTimeMillis,
            runId
        )
        if (prepareResult !is ScheduleResult.Success) return prepareResult

        val playbackResult = setAlarmAt(
            playbackTimeMillis,
            hours,
            minutes,
            "PLAYBACK",
            playbackRequestCode,
            playbackTimeMillis,
            runId
        )
        if (playbackResult is ScheduleResult.Success) {
            Log.d(
                TAG,
                "Morning talk alarms scheduled: prepare=${formatTime(prepareTimeMillis)}, playback=${formatTime(playbackTimeMillis)}"
            )
            scheduleWatchdog(prepareTimeMillis, playbackTimeMillis, hours, minutes, runId, watchdogRequestCode)
            scheduleExactFallback(playbackTimeMillis, hours, minutes, runId, exactRequestCode)
            return ScheduleResult.Success(playbackTimeMillis, prepareTimeMillis)
        }
        // setAlarm passes true here, so the PREPARE just set is removed by cancelAlarm along with
        // every other slot. The backup cycle passes false and leaves its PREPARE in place.
        if (cancelOnPlaybackFailure) cancelAlarm()
        return playbackResult
    }

    /**
     * Adds a check two minutes after PREPARE, but only when that moment is more than 30 s from now
     * and earlier than five minutes before playback. For playback 07:00 and prepare 06:30, the
     * watchdog is 06:32, well before the 06:55 limit. If setAlarm ran at 06:53, prepare is
     * 06:53:05 and the watchdog 06:55:05 reaches the limit, so it is skipped.
     */
    private fun scheduleWatchdog(
        prepareTimeMillis: Long,
        playbackTimeMillis: Long,
        hours: Int,
        minutes: Int,
        runId: String,
        requestCode: Int
    ) {
        val watchdogTimeMillis = prepareTimeMillis + PREPARE_WATCHDOG_DELAY_MILLIS
        val latestWatchdogTimeMillis = playbackTimeMillis - WATCHDOG_LATEST_BEFORE_PLAYBACK_MILLIS
        if (watchdogTimeMillis >= latestWatchdogTimeMillis ||
            watchdogTimeMillis <= System.currentTimeMillis() + WATCHDOG_FUTURE_GUARD_MILLIS
        ) {
            Log.d(
                TAG,
                "PREPARE_WATCHDOG not scheduled: window too short watchdogTime=${formatTime(watchdogTimeMillis)} latestWatchdogTime=${formatTime(latestWatchdogTimeMillis)}"
            )
            return
        }

        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        val intent = Intent(context, AlarmReceiver::class.java).apply {
            action = "cn.alravio.chenhua"
            putExtra("Hours", hours)
            putExtra("Minutes", minutes)
            putExtra("TriggerTime", watchdogTimeMillis)
            putExtra("cn.alravio.chenhua.extra.TRIGGER_KIND", "PREPARE_WATCHDOG")
            putExtra("cn.alravio.chenhua.extra.TARGET_PLAYBACK_TIME", playbackTimeMillis)
            if (runId.isNotBlank()) putExtra(EXTRA_RUN_ID, runId)
        }
        val pendingIntent = PendingIntent.getBroadcast(
            context,
            requestCode,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        // A failure here is only logged. The method returns nothing, so the caller's Success does
        // not show whether the watchdog exists.
        try {
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, watchdogTimeMillis, pendingIntent)
            Log.d(
                TAG,
                "Alarm scheduled: kind=PREPARE_WATCHDOG method=exactWhileIdle " +
                    "requestCode=$requestCode triggerTime=${formatTime(watchdogTimeMillis)} " +
                    "targetPlaybackTime=${formatTime(playbackTimeMillis)} runId=$runId"
            )
        } catch (e: Exception) {
            Log.w(TAG, "PREPARE_WATCHDOG failed to schedule: ${e.message}")
        }
    }

    /**
     * Adds a second wake-up ten seconds after playback, so playback 07:00:00 gets one at 07:00:10.
     * It has its own request code, so it coexists with the alarm-clock PLAYBACK alarm instead of
     * replacing it. Unlike the watchdog it has no window check, and a scheduling failure is only
     * logged.
     */
    private fun scheduleExactFallback(
        playbackTimeMillis: Long,
        hours: Int,
        minutes: Int,
        runId: String,
        requestCode: Int
    ) {
        val fallbackTimeMillis = playbackTimeMillis + EXACT_FALLBACK_DELAY_MILLIS
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        val intent = Intent(context, AlarmReceiver::class.java).apply {
            action = "cn.alravio.chenhua"
            putExtra("Hours", hours)
            putExtra("Minutes", minutes)
            putExtra("TriggerTime", fallbackTimeMillis)
            putExtra("cn.alravio.chenhua.extra.TRIGGER_KIND", "PLAYBACK_EXACT")
            putExtra("cn.alravio.chenhua.extra.TARGET_PLAYBACK_TIME", playbackTimeMillis)
            if (runId.isNotBlank()) putExtra(EXTRA_RUN_ID, runId)
        }
        val pendingIntent = PendingIntent.getBroadcast(
            context,
            requestCode,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        try {
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, fallbackTimeMillis, pendingIntent)
            Log.d(
                TAG,
                "Alarm scheduled: kind=PLAYBACK_EXACT method=exactWhileIdle requestCode=$requestCode " +
                    "runId=$runId triggerTime=${formatTime(fallbackTimeMillis)} " +
                    "targetPlaybackTime=${formatTime(playbackTimeMillis)} now=${formatTime(System.currentTimeMillis())}"
            )
        } catch (e: Exception) {
            Log.w(TAG, "PLAYBACK_EXACT failed to schedule: ${e.message}")
        }
    }

    /**
     * Sets the single finish watchdog at a time the caller computes, carrying the playback mode
     * and whether prepared or fallback audio played. A time within one second of now is refused as
     * finish_watchdog_too_close, and the current slot is left untouched. Otherwise the old
     * watchdog is cancelled first, so at most one is pending.
     */
    fun schedulePlaybackFinishWatchdog(
        triggerTimeMillis: Long,
        playbackMode: String,
        targetPlaybackMillis: Long,
        runId: String,
        playedPreparedAudio: Boolean,
        playedFallbackAudio: Boolean
    ): ScheduleResult {
        if (triggerTimeMillis <= System.currentTimeMillis() + 1_000L) {
            return ScheduleResult.Failed("finish_watchdog_too_close")
        }
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        cancelAlarmForKind("PLAYBACK_FINISH_WATCHDOG", REQUEST_CODE_PLAYBACK_FINISH_WATCHDOG)
        val intent = Intent(context, AlarmReceiver::class.java).apply {
            action = "cn.alravio.chenhua"
            putExtra("TriggerTime", triggerTimeMillis)
            putExtra("cn.alravio.chenhua.extra.TRIGGER_KIND", "PLAYBACK_FINISH_WATCHDOG")
            putExtra("cn.alravio.chenhua.extra.TARGET_PLAYBACK_TIME", targetPlaybackMillis)
            putExtra("cn.alravio.chenhua.extra.PLAYBACK_MODE", playbackMode)
            putExtra("cn.alravio.chenhua.extra.WATCHDOG_PLAYED_PREPARED", playedPreparedAudio)
            putExtra("cn.alravio.chenhua.extra.WATCHDOG_PLAYED_FALLBACK", playedFallbackAudio)
            if (runId.isNotBlank()) putExtra(EXTRA_RUN_ID, runId)
        }
        val pendingIntent = PendingIntent.getBroadcast(
            context,
            REQUEST_CODE_PLAYBACK_FINISH_WATCHDOG,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        // This path has no up-front canScheduleExactAlarms check. A denied permission shows up as
        // a SecurityException and is returned as PermissionDenied.
        return try {
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerTimeMillis, pendingIntent)
            Log.d(
                TAG,
                "Alarm scheduled: kind=PLAYBACK_FINISH_WATCHDOG method=exactWhileIdle " +
                    "runId=$runId mode=$playbackMode triggerTime=${formatTime(triggerTimeMillis)} " +
                    "targetPlaybackTime=${formatTime(targetPlaybackMillis)} now=${formatTime(System.currentTimeMillis())}"
            )
            ScheduleResult.Success(triggerTimeMillis, 0L)
        } catch (e: SecurityException) {
            Log.e(TAG, "PLAYBACK_FINISH_WATCHDOG SecurityException", e)
            ScheduleResult.PermissionDenied(e.message ?: "SecurityException")
        } catch (e: Exception) {
            Log.w(TAG, "PLAYBACK_FINISH_WATCHDOG failed to schedule: ${e.message}")
            ScheduleResult.Failed(e.message ?: "Unknown error")
        }
    }

    /**
     * Sets a second chain a fixed 24 h after the next playback, under the backup request codes.
     * Its runId is empty, so no run-id extra is attached. For 07:00 set at 06:00 on day one, the
     * backup playback is 07:00 on day two and its prepare the regular 06:30, since the target is
     * far ahead.
     */
    private fun scheduleBackupCycle(hours: Int, minutes: Int) {
        val backupPlaybackMillis = nextPlaybackTimeMillis(hours, minutes) + ONE_DAY_MILLIS
        val backupResult = setMorningTalkAlarms(
            playbackTimeMillis = backupPlaybackMillis,
            prepareTimeMillis = prepareTimeForPlayback(backupPlaybackMillis),
            hours = hours,
            minutes = minutes,
            runId = "",
            prepareRequestCode = BACKUP_REQUEST_CODE_PREPARE,
            playbackRequestCode = BACKUP_REQUEST_CODE_PLAYBACK,
            watchdogRequestCode = REQUEST_CODE_BACKUP_WATCHDOG,
            exactRequestCode = REQUEST_CODE_BACKUP_PLAYBACK_EXACT,
            cancelOnPlaybackFailure = false
        )
        Log.d(TAG, "Backup cycle schedule result: ${backupResult::class.simpleName}")
    }

    /**
     * Shared scheduler for every kind except the watchdogs and exact fallback. The intent always
     * carries hours, minutes, trigger time, kind, target playback time and the IsTest flag, plus
     * the run id when not blank. With FLAG_UPDATE_CURRENT and one fixed request code per slot,
     * scheduling a slot again replaces its extras and its pending alarm.
     */
    private fun setAlarmAt(
        triggerTimeMillis: Long,
        hours: Int,
        minutes: Int,
        kind: String,
        requestCode: Int,
        targetPlaybackMillis: Long,
        runId: String = ""
    ): ScheduleResult {
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // PLAYBACK, DREAM_PLAYBACK, PREPARE and both recovery kinds use setAlarmClock. Every other
        // kind passed in, which here is only TEST, uses exact while-idle.
        val useAlarmClockForBackgroundProtection = kind == "PLAYBACK" ||
            kind == "DREAM_PLAYBACK" ||
            kind == "PREPARE" ||
            kind == "PREPARE_RECOVERY" ||
            kind == "DREAM_PREPARE_RECOVERY"

        // On Android 12 and later only the exact while-idle path is checked up front. Alarm-clock
        // kinds go straight to scheduling, and a SecurityException there is returned as
        // PermissionDenied below.
        if (!useAlarmClockForBackgroundProtection && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (!alarmManager.canScheduleExactAlarms()) {
                Log.w(TAG, "Cannot schedule exact alarms - permission not granted")
                return ScheduleResult.PermissionDenied("SCHEDULE_EXACT_ALARM not granted")
            }
        }

        val intent = Intent(context, AlarmReceiver::class.java).apply {
            action = "cn.alravio.chenhua"
            putExtra("Hours", hours)
            putExtra("Minutes", minutes)
            putExtra("TriggerTime", triggerTimeMillis)
            putExtra("cn.alravio.chenhua.extra.TRIGGER_KIND", kind)
            putExtra("cn.alravio.chenhua.extra.TARGET_PLAYBACK_TIME", targetPlaybackMillis)
            putExtra("IsTest", kind == "TEST")
            if (runId.isNotBlank()) putExtra(EXTRA_RUN_ID, runId)
        }

        // Before Android 12 only FLAG_UPDATE_CURRENT is passed, so these PendingIntents are
        // mutable by that platform default.
        val pendingIntent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            PendingIntent.getBroadcast(
                context,
                requestCode,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
        } else {
            PendingIntent.getBroadcast(
                context,
                requestCode,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT
            )
        }

        return try {
            if (useAlarmClockForBackgroundProtection) {
                // The show intent opens MainActivity from the system's alarm-clock entry. Its
                // request code is offset by 5000, so PLAYBACK's 1002 gives 6002, and each slot
                // keeps a show intent of its own.
                val showIntent = PendingIntent.getActivity(
                    context,
                    requestCode + ALARM_CLOCK_SHOW_INTENT_OFFSET,
                    Intent(context, MainActivity::class.java),
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                )
                alarmManager.setAlarmClock(AlarmManager.AlarmClockInfo(triggerTimeMillis, showIntent), pendingIntent)
            } else {
                // 其余类型（如 TEST）使用 exact while-idle
                alarmManager.setExactAndAllowWhileIdle(
                    AlarmManager.RTC_WAKEUP,
                    triggerTimeMillis,
                    pendingIntent
                )
            }

            Log.d(
                TAG,
                "Alarm scheduled: kind=$kind method=${if (useAlarmClockForBackgroundProtection) "alarmClock" else "exactWhileIdle"} requestCode=$requestCode runId=$runId triggerTime=${formatTime(triggerTimeMillis)} targetPlaybackTime=${formatTime(targetPlaybackMillis)} now=${formatTime(System.currentTimeMillis())}"
            )
            // Success carries the trigger time and 0L. setMorningTalkAlarms builds its own Success
            // with the prepare time instead.
            ScheduleResult.Success(triggerTimeMillis, 0L)
        } catch (e: SecurityException) {
            Log.e(TAG, "SecurityException during alarm schedule", e)
            ScheduleResult.PermissionDenied(e.message ?: "SecurityException")
        } catch (e: Exception) {
            Log.e(TAG, "Failed to schedule alarm", e)
            ScheduleResult.Failed(e.message ?: "Unknown error")
        }
    }

    /**
     * Finds an existing alarm PendingIntent without creating one, since FLAG_NO_CREATE makes each
     * lookup return null when nothing matches. The immutable lookup runs first, then the mutable
     * one, and the first non-null result wins.
     */
    private fun findPendingIntent(kind: String, requestCode: Int): PendingIntent? {
        return findPendingIntentWithFlags(
            requestCode,
            kind,
            PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        ) ?: findPendingIntentWithFlags(
            requestCode,
            kind,
            PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE
        )
    }

    /**
     * Only action, component and request code take part in the match; the kind extra added here is
     * not compared.
     */
    private fun findPendingIntentWithFlags(requestCode: Int, kind: String, flags: Int): PendingIntent? {
        val intent = Intent(context, AlarmReceiver::class.java).apply {
            action = "cn.alravio.chenhua"
            putExtra("cn.alravio.chenhua.extra.TRIGGER_KIND", kind)
        }
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // On Android 12 and later any exception from getBroadcast becomes null, which callers
            // treat as nothing to cancel.
            try {
                PendingIntent.getBroadcast(context, requestCode, intent, flags)
            } catch (e: Exception) {
                null
            }
        } else {
            // The immutable lookup finds the watchdog, exact fallback and finish watchdog alarms;
            // without FLAG_MUTABLE, which this version does not know, the second finds the rest.
            PendingIntent.getBroadcast(
                context,
                requestCode,
                intent,
                flags and PendingIntent.FLAG_MUTABLE.inv()
            )
        }
    }

    /**
     * Formats in the default time zone and locale. A new formatter is built on each call, so no
     * formatter instance is shared.
     */
    private fun formatTime(millis: Long): String {
        return SimpleDateFormat("HH:mm:ss", Locale.getDefault()).format(Date(millis))
    }

    /**
     * Request codes name alarm slots: 10xx for primary, test and recovery, 11xx for the backup
     * day, 12xx for prepare watchdogs, 13xx for exact fallbacks, 1401 for the finish watchdog and
     * 20xx for dream. Because matching uses the code and not the kind, two kinds sharing a code
     * would replace each other.
     */
    companion object {
        const val TAG = "MorningTalk"
        const val EXTRA_RUN_ID = "cn.alravio.chenhua.extra.RUN_ID"
        private const val REQUEST_CODE_PREPARE = 1001
        private const val REQUEST_CODE_PLAYBACK = 1002
        private const val REQUEST_CODE_TEST = 1003
        private const val REQUEST_CODE_RECOVERY = 1004
        private const val BACKUP_REQUEST_CODE_PREPARE = 1101
        private const val BACKUP_REQUEST_CODE_PLAYBACK = 1102
        private const val REQUEST_CODE_WATCHDOG = 1201
        private const val REQUEST_CODE_BACKUP_WATCHDOG = 1202
        private const val REQUEST_CODE_PLAYBACK_EXACT = 1301
        private const val REQUEST_CODE_BACKUP_PLAYBACK_EXACT = 1302
        private const val REQUEST_CODE_PLAYBACK_FINISH_WATCHDOG = 1401
        private const val REQUEST_CODE_DREAM_PREPARE_RECOVERY = 2002
        private const val REQUEST_CODE_DREAM_PLAYBACK = 2001
        /**
         * 30 minutes is 1,800,000 ms before playback. prepareTimeForPlayback never goes earlier
         * than now plus MIN_PREPARE_DELAY_MILLIS.
         */
        const val PREPARE_LEAD_MILLIS = 30 * 60_000L
        const val MIN_PREPARE_DELAY_MILLIS = 5_000L
        const val DREAM_PREPARE_RECOVERY_DELAY_MS = 20_000L
        // PREPARE 闹钟后 2 分钟触发 watchdog，且须早于播报 5 分钟、晚于当前 30 秒
        private const val PREPARE_WATCHDOG_DELAY_MILLIS = 2 * 60_000L
        private const val WATCHDOG_LATEST_BEFORE_PLAYBACK_MILLIS = 5 * 60_000L
        private const val WATCHDOG_FUTURE_GUARD_MILLIS = 30_000L
        // exact fallback = 播报时间 + 10 秒，以 exact while-idle 兜底
        private const val EXACT_FALLBACK_DELAY_MILLIS = 10_000L
        /**
         * 86,400,000 ms, a fixed span added to an epoch time rather than a calendar day.
         */
        private const val ONE_DAY_MILLIS = 24 * 60 * 60 * 1000L
        private const val ALARM_CLOCK_SHOW_INTENT_OFFSET = 5_000

        /**
         * Returns the next moment at hours:minutes:00.000, in the default time zone, strictly
         * after nowMillis. At 06:59:30 with 07:00 it is 07:00 today. At exactly 07:00:00.000 or
         * later it is 07:00 tomorrow, since an equal time counts as passed.
         */
        fun nextPlaybackTimeMillis(hours: Int, minutes: Int, nowMillis: Long = System.currentTimeMillis()): Long {
            val calendar = Calendar.getInstance()
            calendar.timeInMillis = nowMillis
            calendar.set(Calendar.HOUR_OF_DAY, hours)
            calendar.set(Calendar.MINUTE, minutes)
            calendar.set(Calendar.SECOND, 0)
            calendar.set(Calendar.MILLISECOND, 0)
            // Adding a calendar day keeps the local wall-clock time, so 07:00 stays 07:00 on the
            // next date.
            if (calendar.timeInMillis <= nowMillis) calendar.add(Calendar.DATE, 1)
            return calendar.timeInMillis
        }

        /**
         * Prepare is 30 minutes before playback, but never earlier than five seconds from now. For
         * playback 07:00 at 06:00, 06:30 is later than 06:00:05 and is kept. At 06:40, 06:30 is at
         * or before 06:40:05, so 06:40:05 is returned.
         */
        fun prepareTimeForPlayback(playbackTimeMillis: Long, nowMillis: Long = System.currentTimeMillis()): Long {
            val regularPrepareTime = playbackTimeMillis - PREPARE_LEAD_MILLIS
            val earliestAllowed = nowMillis + MIN_PREPARE_DELAY_MILLIS
            return if (regularPrepareTime <= earliestAllowed) earliestAllowed else regularPrepareTime
        }
    }
}

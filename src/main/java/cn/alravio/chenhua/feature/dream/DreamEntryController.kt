/*
 * Starts a dream session from the sleep entry point. It works out the target time from a delay and
 * saves the current DreamConfig as a JSON snapshot in the session. It then schedules the playback
 * alarm. The session is upserted at each status change (CREATED, then either FAILED or PREPARING),
 * so the stored record follows progress. Only after PREPARING is stored does it arm a recovery
 * alarm and start the foreground preparation service.
 */
package cn.alravio.chenhua.feature.dream

import android.content.Context
import android.content.Intent
import android.util.Log

import cn.alravio.chenhua.DreamPreparationService
import cn.alravio.chenhua.ScheduleResult
import cn.alravio.chenhua.SimpleClock
import cn.alravio.chenhua.data.dream.DreamConfigJson
import cn.alravio.chenhua.data.dream.DreamConfigStore
import cn.alravio.chenhua.data.session.DreamSessionState
import cn.alravio.chenhua.data.session.DreamSessionStatus
import cn.alravio.chenhua.data.session.DreamSessionStore

/**
 * 睡眠通道入口控制。
 *
 * 负责从睡眠入口创建会话、锁定配置快照并安排后续准备。
 */
class DreamEntryController(
    context: Context,
    private val sessionStore: DreamSessionStore = DreamSessionStore(context.applicationContext)
) {
    private val appContext = context.applicationContext
    private val clock = SimpleClock(appContext)
    private val configStore = DreamConfigStore(appContext)
    fun startSession(delayMinutes: Int): DreamSessionState {
        val now = System.currentTimeMillis()
        // For example, a delayMinutes of 30 gives now + 1,800,000 ms.
        val targetPlaybackMillis = now + delayMinutes * 60 * 1000L
        val sessionId = sessionStore.newSessionId()

        // The config is serialized now, so later edits to the stored config do not change this
        // session.
        val dreamConfig = configStore.load()
        val snapshotJson = DreamConfigJson.toJson(dreamConfig)

        val session = DreamSessionState(
            sessionId = sessionId,
            createdAtMillis = now,
            targetPlaybackMillis = targetPlaybackMillis,
            status = DreamSessionStatus.CREATED,
            configJson = snapshotJson
        )
        // The session is saved as CREATED before scheduling, so a record exists even if the alarm
        // call fails.
        sessionStore.upsert(session)
        val result = clock.setDreamAlarm(targetPlaybackMillis, sessionId)
        // Any non-Success ScheduleResult ends the session as FAILED, with the result's class name
        // in the error, and no preparation service is started.
        if (result !is ScheduleResult.Success) {
            Log.w("Dream", "setDreamAlarm failed: ${result::class.simpleName}")
            val failed = session.copy(
                status = DreamSessionStatus.FAILED,
                error = "无法安排播放时间: ${result::class.simpleName}"
            )
            sessionStore.upsert(failed)
            return failed
        }

        val updated = session.copy(
            status = DreamSessionStatus.PREPARING
        )
        // PREPARING is stored before the service launch. A launch failure below is only logged and
        // leaves this status in place.
        sessionStore.upsert(updated)

        startPreparationService(updated)
        return updated
    }

    private fun startPreparationService(session: DreamSessionState) {
        try {
            // The recovery alarm is keyed by session ID and target time, and it is armed before
            // the service starts.
            clock.scheduleDreamRecoveryAlarm(session.sessionId, session.targetPlaybackMillis)
            val intent = Intent(appContext, DreamPreparationService::class.java).apply {
                putExtra("cn.alravio.chenhua.extra.DREAM_SESSION_ID", session.sessionId)
                putExtra("cn.alravio.chenhua.extra.DREAM_TARGET_PLAYBACK_TIME", session.targetPlaybackMillis)
                // This entry point always sends the handoff flag as false.
                putExtra("cn.alravio.chenhua.extra.DREAM_EXPECT_SCRIPT_JOB_HANDOFF", false)
            }
            appContext.startForegroundService(intent)
        } catch (error: Exception) {
            Log.w(TAG, "Dream package preparation start failed sessionId=${session.sessionId} error=${error.message}")
        }
    }

    private companion object {
        const val TAG = "MorningTalk"
    }
}

/*
 * Drives morning playback by sending intents to ChenhuaPlaybackService and reads its status from
 * the "chenhua_playback" preferences. The home preview starts the service as a foreground service,
 * marked as neither played nor a test, with the target time taken from the current state. Stopping
 * sends the STOP action through plain startService.
 */
package cn.alravio.chenhua.feature.playback

import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.Log
import cn.alravio.chenhua.ChenhuaPlaybackService
import cn.alravio.chenhua.generation.MorningTalkState

class MorningPlaybackController(
    private val context: Context,
    private val currentState: () -> MorningTalkState,
) {
    /**
     * Returns (active, mode). It gives false and an empty mode when the keys are absent, and also
     * an empty mode when the stored string is null.
     */
    fun playbackStatus(): Pair<Boolean, String> {
        val prefs = context.getSharedPreferences("chenhua_playback", Context.MODE_PRIVATE)
        val active = prefs.getBoolean("playback_active", false)
        val mode = prefs.getString("playback_mode", "") ?: ""
        return active to mode
    }

    fun startHomePreviewPlayback() {
        val intent = Intent(context, ChenhuaPlaybackService::class.java).apply {
            putExtra("cn.alravio.chenhua.extra.MARK_PLAYED", false)
            putExtra("cn.alravio.chenhua.extra.IS_TEST", false)
            putExtra("cn.alravio.chenhua.extra.PLAYBACK_MODE", "home_preview")
            // The target time is read from currentState() at the moment of the call, not when the
            // controller was built.
            putExtra("cn.alravio.chenhua.extra.TARGET_PLAYBACK_TIME", currentState().targetPlaybackMillis)
        }
        startForegroundServiceSafely(intent)
    }

    fun stopMorningPlayback() {
        val intent = Intent(context, ChenhuaPlaybackService::class.java).apply {
            action = "cn.alravio.chenhua.STOP"
        }
        context.startService(intent)
        Log.d("MorningTalk", "stopMorningPlayback: sent ACTION_STOP to ChenhuaPlaybackService")
    }

    private fun startForegroundServiceSafely(serviceIntent: Intent) {
        // startForegroundService exists only from API 26 (O), so older releases fall back to
        // startService.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(serviceIntent)
        } else {
            context.startService(serviceIntent)
        }
    }
}

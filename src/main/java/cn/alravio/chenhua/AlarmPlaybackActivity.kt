/*
 * Runs a lock-screen alarm screen that stops playback when the user asks and closes itself when
 * playback ends. onCreate sets show-when-locked, turn-screen-on and keep-screen-on behaviour, asks
 * the keyguard to dismiss, inflates the layout, wires the slide control and registers a receiver
 * for playback state broadcasts. Completing the slide or pressing back sends a STOP action to
 * ChenhuaPlaybackService and then finishes the activity. The receiver stays registered from
 * onCreate until onDestroy unregisters it.
 */
package cn.alravio.chenhua

import android.app.KeyguardManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.WindowManager
import androidx.appcompat.app.AppCompatActivity

class AlarmPlaybackActivity : AppCompatActivity() {

    private lateinit var slideToStopView: SlideToStopView
    /**
     * Finishes only when the extra is present and false; a broadcast without the extra falls back
     * to true, so it leaves the screen open.
     */
    private val playbackStateReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent != null && !intent.getBooleanExtra("cn.alravio.chenhua.extra.PLAYBACK_ACTIVE", true)) {
                Log.d(TAG, "AlarmPlaybackActivity: playback ended, finishing")
                finish()
            }
        }
    }

    companion object {
        private const val TAG = "MorningTalk"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Log.d(TAG, "AlarmPlaybackActivity: onCreate")

        // API 27 and newer use the activity methods; the window flags below are still added on
        // every version.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true)
            setTurnScreenOn(true)
        }
        @Suppress("DEPRECATION")
        window.addFlags(
            WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON or
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
        )

        requestKeyguardDismissIfPossible()

        setContentView(R.layout.activity_alarm_playback)

        slideToStopView = findViewById(R.id.slideToStopView)
        // STOP is sent before finish, so the service gets the request even as the screen closes.
        slideToStopView.setOnSlideComplete {
            Log.d(TAG, "AlarmPlaybackActivity: slide complete, sending STOP")
            val stopIntent = Intent(this, ChenhuaPlaybackService::class.java).apply {
                action = "cn.alravio.chenhua.STOP"
            }
            startService(stopIntent)
            finish()
        }

        val filter = IntentFilter("cn.alravio.chenhua.PLAYBACK_STATE_CHANGED")
        // On Android 13 and newer the receiver is registered as not exported, so only broadcasts
        // from this app reach it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(playbackStateReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            registerReceiver(playbackStateReceiver, filter)
        }
    }

    override fun onBackPressed() {
        // Back closes the screen too, so it also stops the playback, as the slide does.
        startService(Intent(this, ChenhuaPlaybackService::class.java).apply { action = "cn.alravio.chenhua.STOP" })
        finish()
    }

    override fun onResume() {
        super.onResume()
        Log.d(TAG, "AlarmPlaybackActivity: onResume")
    }

    override fun onDestroy() {
        super.onDestroy()
        // Any exception from unregistering is swallowed, so onDestroy always completes.
        try {
            unregisterReceiver(playbackStateReceiver)
        } catch (e: Exception) {
        }
    }

    /**
     * Below API 26 this does nothing; a failure is only logged, and the null callback means the
     * dismissal result is never observed.
     */
    private fun requestKeyguardDismissIfPossible() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        try {
            val keyguardManager = getSystemService(KEYGUARD_SERVICE) as KeyguardManager
            keyguardManager.requestDismissKeyguard(this, null)
            Log.d(TAG, "AlarmPlaybackActivity: requestDismissKeyguard sent")
        } catch (e: Exception) {
            Log.w(TAG, "AlarmPlaybackActivity: requestDismissKeyguard failed: ${e.message}")
        }
    }
}

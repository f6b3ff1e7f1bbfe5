/*
 * Registers four broadcast receivers on the activity and removes them again. The exact-alarm
 * receiver is registered through PermissionHelper. The other three receivers listen for this app's
 * state, playback and dream-state action strings and are registered here directly. unregister is
 * meant to undo register, and it tolerates receivers that were never registered.
 */
package cn.alravio.chenhua.feature.lifecycle

import android.content.BroadcastReceiver
import android.content.Context
import android.content.IntentFilter
import android.os.Build

import androidx.appcompat.app.AppCompatActivity

import cn.alravio.chenhua.PermissionHelper

class MainReceiverRegistrar(
    private val activity: AppCompatActivity,
    private val permissionHelper: PermissionHelper,
    private val exactAlarmReceiver: BroadcastReceiver,
    private val stateChangeReceiver: BroadcastReceiver,
    private val playbackStateReceiver: BroadcastReceiver,
    private val dreamStateReceiver: BroadcastReceiver,
) {

    fun register() {
        permissionHelper.registerExactAlarmReceiver(exactAlarmReceiver)
        registerNotExported(stateChangeReceiver, IntentFilter("cn.alravio.chenhua.STATE_CHANGED"))
        registerNotExported(
            playbackStateReceiver,
            IntentFilter("cn.alravio.chenhua.PLAYBACK_STATE_CHANGED"),
        )
        registerNotExported(dreamStateReceiver, IntentFilter("cn.alravio.chenhua.DREAM_STATE_CHANGED"))
    }

    fun unregister() {
        // Each receiver is unregistered in its own try block. An exception from one that is not
        // currently registered is swallowed, so it cannot stop the remaining receivers from being
        // removed.
        try {
            activity.unregisterReceiver(stateChangeReceiver)
        } catch (_: Exception) {
        }
        try {
            activity.unregisterReceiver(playbackStateReceiver)
        } catch (_: Exception) {
        }
        try {
            activity.unregisterReceiver(dreamStateReceiver)
        } catch (_: Exception) {
        }
        // The exact-alarm receiver is removed only on API 31 (S) and above. Below that level this
        // method leaves it untouched.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            try {
                activity.unregisterReceiver(exactAlarmReceiver)
            } catch (_: Exception) {
            }
        }
    }

    private fun registerNotExported(receiver: BroadcastReceiver, filter: IntentFilter) {
        // From API 33 the overload with a flag is used. RECEIVER_NOT_EXPORTED keeps broadcasts
        // from other apps away from the receiver. Older platforms only offer the two-argument
        // overload.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            activity.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            activity.registerReceiver(receiver, filter)
        }
    }
}

/*
 * Builds a one-time snapshot of whether unattended morning playback can work. The single companion
 * method reads the gateway store, the repository's config and state, an OEM-guide preference, and
 * the system permission and power state. It reduces these to booleans in an immutable data class.
 * Nothing is cached, so callers must call evaluate again to see changes made in system settings.
 */
package cn.alravio.chenhua

import android.Manifest
import android.app.AlarmManager
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.PowerManager
import androidx.core.content.ContextCompat
import cn.alravio.chenhua.generation.CloudGatewayStore
import cn.alravio.chenhua.generation.MorningTalkRepository

/**
 * 自动播放就绪状态探测。
 */
data class AutoPlayReadiness(
    val inviteReady: Boolean,
    val exactAlarmGranted: Boolean,
    val batteryOptIgnored: Boolean,
    val notifyGranted: Boolean,
    val oemOpened: Boolean,
    val hasFutureSchedule: Boolean,
    val hasValidPreparedAudio: Boolean = false,
    val prepareOverdue: Boolean = false
) {
    companion object {
        fun evaluate(context: Context): AutoPlayReadiness {
            val app = context.applicationContext
            val store = CloudGatewayStore(app)
            val repo = MorningTalkRepository(app)
            val config = repo.loadConfig()
            val oemPrefs = app.getSharedPreferences("chenhua_oem_guide", Context.MODE_PRIVATE)

            val invite = store.load().isReady()
            val am = app.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            // The exact-alarm permission check exists only from Android 12 (S), so earlier
            // versions count as granted.
            val exact = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                am.canScheduleExactAlarms()
            } else true
            val batteryIgnored = run {
                val pm = app.getSystemService(Context.POWER_SERVICE) as PowerManager
                pm.isIgnoringBatteryOptimizations(app.packageName)
            }
            // Notification permission is a runtime grant only from Android 13, so older versions
            // count as granted.
            val notify = Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
                ContextCompat.checkSelfPermission(app, Manifest.permission.POST_NOTIFICATIONS) ==
                PackageManager.PERMISSION_GRANTED
            val oemOpen = oemPrefs.getBoolean("oem_guided", false)
            val now = System.currentTimeMillis()
            // Only a stored trigger strictly later than now counts, so a zero or past value reads
            // as no future schedule.
            val scheduled = config.lastScheduledTriggerMillis > now
            val nextPlayback = SimpleClock.nextPlaybackTimeMillis(config.playbackHour, config.playbackMinute)
            // Readiness is judged against the next computed playback time, not the stored trigger
            // used above.
            val validPrepared = repo.hasValidPreparedAudio(repo.loadState(), config, nextPlayback)
            val prepareTime = SimpleClock.prepareTimeForPlayback(nextPlayback)
            // Overdue only when nothing valid is prepared, playback is still ahead, and its
            // prepare time has already passed. For example, with playback at 07:00, a prepare time
            // of 06:30 and the clock at 06:45, this is true.
            val prepareOverdue = !validPrepared &&
                nextPlayback > now &&
                prepareTime < now

            return AutoPlayReadiness(
                inviteReady = invite,
                exactAlarmGranted = exact,
                batteryOptIgnored = batteryIgnored,
                notifyGranted = notify,
                oemOpened = oemOpen,
                hasFutureSchedule = scheduled,
                hasValidPreparedAudio = validPrepared,
                prepareOverdue = prepareOverdue
            )
        }
    }
}

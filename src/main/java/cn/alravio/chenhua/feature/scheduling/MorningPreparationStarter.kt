/*
 * Starts a manual morning preparation run right away. It derives the target playback time from the
 * config's hour and minute and takes a run id from the log store. It passes both, along with a
 * JSON snapshot of the config, to MorningPreparationService through intent extras. The caller gets
 * the same time and id back, so it can follow the run it launched.
 */
package cn.alravio.chenhua.feature.scheduling

import android.content.Intent
import android.os.Build

import androidx.appcompat.app.AppCompatActivity

import cn.alravio.chenhua.MorningPrepConfig
import cn.alravio.chenhua.MorningPreparationService
import cn.alravio.chenhua.RoutineSnapshot
import cn.alravio.chenhua.SimpleClock
import cn.alravio.chenhua.generation.MorningRunLogStore
import cn.alravio.chenhua.toSnapshot

class MorningPreparationStarter(
    private val activity: AppCompatActivity,
    private val logStore: MorningRunLogStore,
) {
    data class Result(
        val targetPlaybackMillis: Long,
        val runId: String,
    )

    fun start(config: MorningPrepConfig): Result {
        val targetPlaybackMillis = SimpleClock.nextPlaybackTimeMillis(
            config.playbackHour,
            config.playbackMinute,
        )
        /**
         * The id is taken before the service starts, so the returned Result carries exactly the id
         * the service receives.
         */
        val runId = logStore.newRunId()
        val intent = Intent(activity, MorningPreparationService::class.java).apply {
            putExtra("cn.alravio.chenhua.extra.TARGET_PLAYBACK_TIME", targetPlaybackMillis)
            putExtra("cn.alravio.chenhua.extra.RUN_ID", runId)
            // This flag is always true from this class, which marks the run as started by hand
            // rather than by the scheduler.
            putExtra("cn.alravio.chenhua.extra.PREPARE_MANUAL_START", true)
            // The config travels as a serialized snapshot, so the service works from the values as
            // they were at start time.
            putExtra(
                "configSnapshotJson",
                RoutineSnapshot.toJson(config.toSnapshot()),
            )
        }
        /**
         * From Android 8.0 onward, the service is started with startForegroundService, and the
         * platform then expects it to call startForeground promptly.
         */
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            activity.startForegroundService(intent)
        } else {
            activity.startService(intent)
        }
        return Result(targetPlaybackMillis, runId)
    }
}

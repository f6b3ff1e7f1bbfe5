/*
 * Drives the playback service end to end for alarm, fallback, home-preview and dream plays. Each
 * alarm test goes through fire(), which calls AlarmReceiver and then runs the service it started.
 * Audio is faked with ShadowMediaPlayer clips of 1000 ms, so finishAudio() lets the completion
 * path run. The results are read from the run log, from the playback and talk preference files,
 * and from the recorded PLAYBACK_STATE_CHANGED broadcasts, whose active flags must go true and
 * then false.
 */
package cn.alravio.chenhua

import android.content.Context
import android.content.Intent
import android.os.Looper
import cn.alravio.chenhua.data.session.DreamSessionState
import cn.alravio.chenhua.data.session.DreamSessionStatus
import cn.alravio.chenhua.data.session.DreamSessionStore
import cn.alravio.chenhua.feature.playback.MorningPlaybackController
import cn.alravio.chenhua.generation.MorningRunLogStore
import cn.alravio.chenhua.generation.MorningTalkRepository
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
class ChenhuaPlaybackServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    private val repository = MorningTalkRepository(app)
    private val runLog = MorningRunLogStore(app)
    /**
     * Holds the service's playback flags, such as playback_run_id, playback_mode and
     * playback_active.
     */
    private val playback = app.getSharedPreferences("chenhua_playback", Context.MODE_PRIVATE)
    private val talkPrefs = app.getSharedPreferences("morning_prep", Context.MODE_PRIVATE)
    // Rescheduling after a play resets the talk state, so its writes are recorded as they happen
    // (the field keeps the weakly held listener alive).
    private val talkWrites = mutableListOf<String>()
    /**
     * Records each change as "key=value" with the value read back at that moment, so a write that
     * is later reset can still be asserted.
     */
    private val keepListener = android.content.SharedPreferences.OnSharedPreferenceChangeListener { p, key ->
        talkWrites += "$key=${p.all[key]}"
    }

    init {
        talkPrefs.registerOnSharedPreferenceChangeListener(keepListener)
    }

    /**
     * Declares the source as a 1000 ms clip with no preparation delay. Without this entry the
     * shadow player has no media info for the path.
     */
    private fun playable(source: DataSource) = ShadowMediaPlayer.addMediaInfo(source, ShadowMediaPlayer.MediaInfo(1000, 0))

    private fun raw(resId: Int) = DataSource.toDataSource("android.resource://${app.packageName}/$resId")

    /** Fires the alarm as AlarmManager would and runs the playback service with what the receiver started. */
    private fun fire(kind: String, target: Long, runId: String): ServiceController<ChenhuaPlaybackService> {
        AlarmReceiver().onReceive(
            app,
            Intent(AlarmReceiver.INTENT_NAME).putExtra(AlarmReceiver.EXTRA_TRIGGER_KIND, kind)
                .putExtra(AlarmReceiver.EXTRA_TARGET_PLAYBACK_TIME, target).putExtra(AlarmReceiver.EXTRA_RUN_ID, runId)
        )
        // Takes the intent AlarmReceiver started, so the service runs with exactly the extras the
        // receiver passed on.
        return Robolectric.buildService(ChenhuaPlaybackService::class.java, shadowOf(app).nextStartedService)
            .create().startCommand(0, 1)
    }

    /**
     * Keeps only the active flag of each state broadcast, in send order; a missing extra reads as
     * false.
     */
    private fun activeBroadcasts() = shadowOf(app).broadcastIntents
        .filter { it.action == "cn.alravio.chenhua.PLAYBACK_STATE_CHANGED" }
        .map { it.getBooleanExtra("cn.alravio.chenhua.extra.PLAYBACK_ACTIVE", false) }

    /**
     * Two seconds of looper time outlasts the 1000 ms clip, so completion and its rescheduling run
     * before the asserts.
     */
    private fun finishAudio() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))

    /**
     * Writes a small file with a WAVE header at the repository's tomorrow-morning path. The file
     * only has to exist, because playback itself is faked by playable().
     */
    private fun wavFile() = repository.audioFileManager.tomorrowMorningAudio.apply {
        parentFile!!.mkdirs()
        writeBytes("RIFF\u0000\u0000\u0000\u0000WAVE".toByteArray() + ByteArray(40))
    }

    @Test
    fun alarmPlayOfReadyAudioMarksPlayedRecordsRunAndSchedulesNextDay() {
        // A target one second in the past makes the alarm due at once.
        val target = System.currentTimeMillis() - 1_000L
        val audio = wavFile()
        playable(DataSource.toDataSource(audio.path))
        // Marks this file as the prepared audio for the target, together with a snapshot of the
        // current config.
        repository.markReady("s", "c", "v", audio.path, target, RoutineSnapshot.toJson(repository.loadConfig().toSnapshot()))

        fire(AlarmReceiver.TRIGGER_KIND_PLAYBACK, target, "run-1")
        assertEquals(listOf(true), activeBroadcasts())
        assertEquals("run-1", playback.getString("playback_run_id", ""))
        finishAudio()

        // The PLAYED status must be written, and the fallback error text must never appear for a
        // prepared-audio play.
        assertTrue("talk_status=PLAYED" in talkWrites && "talk_error=播放了备用音频" !in talkWrites)
        val run = runLog.findByRunId("run-1")!!
        assertTrue(run.playedPreparedAudio && !run.playedFallback && !run.isTestPlayback)
        assertTrue(run.playbackStartedAtMillis > 0 && run.playbackEndedAtMillis >= run.playbackStartedAtMillis)
        // The next day gets its own run; the played run is not reused for it.
        val next = runLog.loadAll().single { it.scheduleSource == "playback_finished" }
        val config = repository.loadConfig()
        assertNotEquals("run-1", next.runId)
        // The new run is armed for SimpleClock's next occurrence of the configured hour and
        // minute, and its status must be success.
        assertEquals("success" to SimpleClock.nextPlaybackTimeMillis(config.playbackHour, config.playbackMinute), next.scheduleStatus to next.triggerMillis)
        assertEquals(listOf(true, false), activeBroadcasts())
        assertFalse(playback.getBoolean("playback_active", true))
    }

    @Test
    fun alarmPlayWithoutValidAudioPlaysFallbackAndMarksFallbackPlayed() {
        // Only the bundled raw clip is playable, and nothing was marked ready, so the service has
        // to fall back to it.
        playable(raw(R.raw.morning_talk))
        fire(AlarmReceiver.TRIGGER_KIND_PLAYBACK_EXACT, System.currentTimeMillis() - 1_000L, "run-2")
        assertEquals(listOf(true), activeBroadcasts())
        finishAudio()

        assertTrue("talk_error=播放了备用音频" in talkWrites)
        val run = runLog.findByRunId("run-2")!!
        assertTrue(run.playedFallback && !run.playedPreparedAudio && run.playbackEndedAtMillis > 0)
        assertEquals(listOf(true, false), activeBroadcasts())
    }

    @Test
    fun stopDuringHomePreviewBroadcastsInactiveAndClearsSnapshot() {
        playable(raw(R.raw.morning_talk))
        // The lambda hands the controller the repository's current talk state each time it is
        // called.
        val controller = MorningPlaybackController(app) { repository.loadState() }
        controller.startHomePreviewPlayback()
        val service = Robolectric.buildService(ChenhuaPlaybackService::class.java, shadowOf(app).nextStartedService)
            .create().startCommand(0, 1)
        assertEquals(true to "home_preview", controller.playbackStatus())

        controller.stopMorningPlayback()
        // Sends the stop intent to the same service instance as a second start command, so it acts
        // on the preview already playing.
        service.withIntent(shadowOf(app).nextStartedService).startCommand(0, 2)

        assertEquals(false to "", controller.playbackStatus())
        assertEquals(listOf(true, false), activeBroadcasts())
        // A preview must not touch the morning talk status at all.
        assertTrue(talkWrites.none { it.startsWith("talk_status") })
    }

    @Test
    fun dreamPlayMovesSessionFromPlayingToPlayed() {
        val audio = wavFile()
        playable(DataSource.toDataSource(audio.path))
        val store = DreamSessionStore(app)
        val target = System.currentTimeMillis()
        // The session starts READY with its audio path, and the alarm carries the session id "d1"
        // as its run id.
        store.upsert(DreamSessionState("d1", target, target, DreamSessionStatus.READY, audioPath = audio.path))

        fire(AlarmReceiver.TRIGGER_KIND_DREAM_PLAYBACK, target, "d1")
        val playing = store.findBySessionId("d1")!!
        assertEquals(DreamSessionStatus.PLAYING, playing.status)
        assertEquals("dream", playback.getString("playback_mode", ""))
        finishAudio()

        val played = store.findBySessionId("d1")!!
        assertEquals(DreamSessionStatus.PLAYED, played.status)
        // The end time must not be earlier than the start recorded while the session was PLAYING,
        // and that start must be set.
        assertTrue(played.playbackEndedAtMillis >= playing.playbackStartedAtMillis && playing.playbackStartedAtMillis > 0)
        assertEquals(listOf(true, false), activeBroadcasts())
    }
}

/*
 * Exercises the signed-in MainActivity pages: tab switching, the routine editor's time and style
 * sheets, the voice and music preview buttons, the auto-play switch and the pre-generate flow.
 * Each test signs in through start(). Taps go through click(), which advances the main looper past
 * the page fades. Results are checked in the stored config, the armed alarms, the dialogs that
 * ShadowDialog recorded and the services that were started.
 */
package cn.alravio.chenhua

import android.Manifest
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.NumberPicker
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import cn.alravio.chenhua.catalog.BgmCatalog
import cn.alravio.chenhua.catalog.VoiceCatalog
import cn.alravio.chenhua.generation.MorningTalkRepository
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import java.time.Duration
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
class MainScreensTest {
    private val server = MockWebServer()
    private val app = RuntimeEnvironment.getApplication()
    private val repository = MorningTalkRepository(app)

    @After
    fun tearDown() = server.shutdown()

    private fun start(): MainActivity {
        signInTo(app, server)
        return Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    /** Taps [id] and lets the main looper run past the 240 ms page fades. */
    private fun MainActivity.click(id: Int) {
        findViewById<View>(id).performClick()
        // 300 ms of looper time covers the 240 ms fade, so visibility has settled before the next
        // check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
    }

    private fun MainActivity.shown(id: Int) = findViewById<View>(id).visibility == View.VISIBLE

    /**
     * Lists the view and every descendant depth-first, with the parent before its children, so a
     * row can be found by its text.
     */
    private fun View.tree(): List<View> =
        listOf(this) + ((this as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { g.getChildAt(it).tree() } } ?: emptyList())

    private fun latestDialog() = ShadowDialog.getLatestDialog() as AlertDialog

    private fun tapPositive() {
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Runs the work the button posted before anything is asserted.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun tabsSwitchPagesAndATabTapClosesTheEditor() {
        val activity = start()
        activity.click(R.id.tabDream)
        assertTrue(activity.shown(R.id.containerDream) && !activity.shown(R.id.containerHome) && activity.shown(R.id.dotDream) && !activity.shown(R.id.dotHome))
        activity.click(R.id.tabSettings)
        assertTrue(activity.shown(R.id.containerSettings) && !activity.shown(R.id.containerDream) && activity.shown(R.id.dotSettings))

        activity.click(R.id.tabHome)
        activity.click(R.id.btnAdjustSettings)
        // Opening the editor hides both the home page and the bottom navigation.
        assertTrue(activity.shown(R.id.containerRoutineEditor) && !activity.shown(R.id.containerHome) && !activity.shown(R.id.bottomNav))
        // The bottom navigation is hidden, yet a tap on the home tab still closes the editor and
        // brings the navigation back.
        activity.click(R.id.tabHome)
        assertTrue(!activity.shown(R.id.containerRoutineEditor) && activity.shown(R.id.containerHome) && activity.shown(R.id.bottomNav))
    }

    @Test
    fun editorTimeSheetAndStyleSheetSaveTheConfigAndReschedule() {
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        val activity = start()
        activity.click(R.id.btnAdjustSettings)
        activity.click(R.id.rowEditorTimeDisplay)
        // A time three hours ahead makes the next playback time well in the future, so both days'
        // prepare cycles can be armed.
        val at = Calendar.getInstance().apply { timeInMillis = System.currentTimeMillis() + 3 * 3_600_000L }
        val (hour, minute) = at.get(Calendar.HOUR_OF_DAY) to at.get(Calendar.MINUTE)
        latestDialog().findViewById<NumberPicker>(R.id.dialogNpHour)!!.value = hour
        latestDialog().findViewById<NumberPicker>(R.id.dialogNpMinute)!!.value = minute
        tapPositive()
        val playback = SimpleClock.nextPlaybackTimeMillis(hour, minute)
        assertEquals(hour to minute, repository.loadConfig().let { it.playbackHour to it.playbackMinute })
        // Saving the time arms two cycles, for the next playback and for the one a day later.
        assertEquals(prepareCycle(playback) + prepareCycle(playback + DAY), armedAlarms())
        assertEquals("%02d:%02d".format(hour, minute), activity.findViewById<TextView>(R.id.tvEditorNextPlayTime).text.toString())

        // Clears the alarms, so that the later check can only pass if the style change arms them
        // again.
        MorningAutoScheduler.cancel(app)
        activity.click(R.id.rowEditorStyle)
        val sheet = ShadowDialog.getLatestDialog()
        (sheet.window!!.decorView.tree().first { it is TextView && it.text.toString() == "清爽有序" }.parent as View).performClick()
        assertEquals("focus", repository.loadConfig().scriptStyle)
        assertEquals("清爽有序", activity.findViewById<TextView>(R.id.tvEditorStyleValue).text.toString())
        // The sheet closes at once, but the reschedule has not happened yet.
        assertTrue(!sheet.isShowing && armedAlarms().isEmpty())
        // After 1_500 ms of looper time the reschedule has run and armed the same two cycles
        // again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1_500))
        assertEquals(prepareCycle(playback) + prepareCycle(playback + DAY), armedAlarms())
    }

    @Test
    fun voiceAndMusicPreviewsPlayTheTappedClipAndASecondTapStopsIt() {
        val players = mutableListOf<ShadowMediaPlayer>()
        ShadowMediaPlayer.setCreateListener { _, player -> players += player }
        // Every source becomes a 1000 ms clip, so any tapped preview can start.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(1000, 0) }
        // An asset's descriptor is named by its offset in the APK, so the played asset can be told apart.
        DataSource.setFileDescriptorTransform { _, offset -> "offset $offset" }
        val activity = start()
        activity.click(R.id.btnAdjustSettings)
        val listen = activity.getString(R.string.listen_clip)

        /** Opens the sheet of [row], taps the second clip's 试听 twice; returns the player it started. */
        fun previewSecondClip(row: Int): ShadowMediaPlayer {
            activity.click(row)
            val sheet = ShadowDialog.getLatestDialog()
            // Index 1 picks the second listen button in the sheet, which belongs to the second
            // clip of the list.
            val button = sheet.window!!.decorView.tree().filter { it is TextView && it.text.toString() == listen }[1] as TextView
            button.performClick()
            assertEquals(activity.getString(R.string.stop_playback), button.text.toString())
            val player = players.last()
            assertEquals(ShadowMediaPlayer.State.STARTED, player.state)
            button.performClick()
            // The second tap restores the label and leaves the player in END, so the same button
            // toggles between start and stop.
            assertEquals(listen to ShadowMediaPlayer.State.END, button.text.toString() to player.state)
            sheet.dismiss()
            return player
        }

        // Voice previews play from a raw resource, so the resource id identifies the clip.
        assertEquals(VoiceCatalog.list()[1].previewResId, previewSecondClip(R.id.rowEditorVoice).sourceResId)
        // Music previews are assets, so the second track is identified by the start offset of its
        // descriptor.
        val asset = app.assets.openFd(BgmCatalog.list()[1].assetPath).use { it.startOffset }
        assertEquals(DataSource.toDataSource("offset $asset"), previewSecondClip(R.id.rowEditorBgm).dataSource)
    }

    @Test
    fun autoPlaySwitchSchedulesOrCancelsAndAsksForExactAlarmsWhenDenied() {
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        val playback = playbackInThreeHours(repository)
        repository.saveConfig(repository.loadConfig().copy(autoPlayEnabled = false))
        val activity = start()
        activity.click(R.id.btnAdjustSettings)
        activity.click(R.id.switchEditorAutoPlay)
        assertTrue(repository.loadConfig().autoPlayEnabled)
        assertEquals(prepareCycle(playback) + prepareCycle(playback + DAY), armedAlarms())
        // With exact alarms allowed, turning auto-play on shows no dialog.
        assertNull(ShadowDialog.getLatestDialog())

        activity.click(R.id.switchEditorAutoPlay)
        assertTrue(!repository.loadConfig().autoPlayEnabled && armedAlarms().isEmpty())

        ShadowAlarmManager.setCanScheduleExactAlarms(false)
        activity.click(R.id.switchEditorAutoPlay)
        assertTrue(latestDialog().isShowing)
        // With exact alarms denied, turning the switch on opens the dialog that asks for
        // exact-alarm access.
        assertEquals(activity.getString(R.string.dlg_exact_alarm_msg), latestDialog().findViewById<TextView>(android.R.id.message)!!.text.toString())
    }

    @Test
    fun preGenerateAsksForTheCalendarThenStartsManualPreparation() {
        val activity = start()
        activity.click(R.id.btnPreGenerate)
        // Confirms the dialog that is shown before the calendar permission is requested.
        tapPositive()
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.READ_CALENDAR), request.requestedPermissions.toList())
        // With no permission screen here the request is answered (denied) at once; either answer goes on preparing.
        val service = shadowOf(app).nextStartedService
        assertEquals(MorningPreparationService::class.java.name, service.component!!.className)
        assertTrue(service.getBooleanExtra(MorningPreparationService.EXTRA_MANUAL_START, false))
        // The target is the next 7:30, the playback time of the untouched config in this test.
        assertEquals(SimpleClock.nextPlaybackTimeMillis(7, 30), service.getLongExtra(MorningPreparationService.EXTRA_TARGET_PLAYBACK_TIME, 0L))
        assertTrue(repository.loadState().prepTriggeredManually)
    }
}

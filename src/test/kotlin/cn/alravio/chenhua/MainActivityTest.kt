/*
 * Tests MainActivity against a MockWebServer gateway. The first test walks the sign-in flow: an
 * empty submit, a 401 answer, and a delayed retry while the progress indicator is still fading. It
 * then checks that the home page shows and that the PREPARE and PLAYBACK alarms are armed right
 * away. The second test shows that resuming with an overdue preparation and no alarm left starts
 * MorningPreparationService for that playback time.
 */
package cn.alravio.chenhua

import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import cn.alravio.chenhua.generation.CloudGatewayConfig
import cn.alravio.chenhua.generation.CloudGatewayStore
import cn.alravio.chenhua.generation.MorningTalkRepository
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager
import org.robolectric.shadows.ShadowChoreographer
import java.time.Duration
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val server = MockWebServer()

    @After
    fun tearDown() = server.shutdown()

    @Test
    fun startsSignedOutThenSignsInToHomeAndArmsTheMorning() {
        // Allows exact alarms so that arming through the scheduler is not refused.
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        server.start()
        val context = RuntimeEnvironment.getApplication()
        // Points the gateway at the mock server before the activity reads it.
        CloudGatewayStore(context).save(true, server.url("/").toString(), null)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val login = activity.findViewById<View>(R.id.containerLogin)
        assertEquals(View.VISIBLE, login.visibility)

        // Submitting empty fields must show the phone-required error without any request.
        activity.findViewById<Button>(R.id.btnLoginSubmit).performClick()
        val error = activity.findViewById<TextView>(R.id.tvLoginError)
        assertEquals(activity.getString(R.string.toast_phone_required), error.text.toString())

        // A refused password, then a retry while the progress still fades out: it shows again while the retry runs.
        ShadowChoreographer.setPaused(true)
        server.enqueue(MockResponse().setResponseCode(401).setBody("""{"ok":false,"error":{"code":"invalid_credentials"}}"""))
        activity.findViewById<EditText>(R.id.etLoginPhone).setText("13800138000")
        activity.findViewById<EditText>(R.id.etLoginPassword).setText("secret")
        val submit = activity.findViewById<Button>(R.id.btnLoginSubmit)
        submit.performClick()
        // The button comes back enabled only when the request has finished, so this waits for the
        // 401 answer to be handled.
        waitUntil { submit.isEnabled }
        assertEquals(activity.getString(R.string.error_invalid_credentials), error.text.toString())
        // Delays the headers by one second so the retry is still running while the looper is
        // advanced.
        server.enqueue(
            MockResponse().setHeadersDelay(1, TimeUnit.SECONDS)
                .setBody("""{"ok":true,"token":"t1","account":{"phoneTail":"8000"},"expiresAt":0}""")
        )
        submit.performClick()
        // Ten steps of 50 ms make 500 ms, still short of the one-second delay, so the progress
        // view must be visible.
        repeat(10) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)) }
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.progressLogin).visibility)
        ShadowChoreographer.setPaused(false)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        waitUntil { CloudGatewayStore(context).load().isLoggedIn && login.visibility == View.GONE }

        val request = server.takeRequest()
        assertEquals("/v1/auth/password/login", request.path)
        assertTrue(request.body.readUtf8().contains("13800138000"))
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.containerHome).visibility)
        assertTrue(activity.findViewById<TextView>(R.id.tvPlayTime).text.isNotBlank())
        // After sign-in the stored base URL is the default one, not the mock server's URL saved
        // above.
        assertEquals(CloudGatewayConfig.DEFAULT_BASE_URL, CloudGatewayStore(context).load().baseUrl)
        // Signing in arms the schedule at once, without waiting for the next resume.
        assertTrue(armedAlarms().map { it.substringBefore('@') }.containsAll(listOf("PREPARE", "PLAYBACK")))
        val status = activity.findViewById<TextView>(R.id.tvStatusText).text.toString()
        assertTrue(status, status != activity.getString(R.string.status_schedule_failed))
    }

    @Test
    fun resumeStartsAnOverduePreparationWhenNoAlarmIsLeft() {
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        val context = RuntimeEnvironment.getApplication()
        signInTo(context, server)
        // Playback about 20 minutes ahead (its prepare time passed), recorded as scheduled, but no audio and no alarm.
        val repository = MorningTalkRepository(context)
        // The playback is 20 × 60_000 = 1_200_000 ms ahead, which is inside the 30-minute prepare
        // lead the scheduler uses, so preparation is overdue.
        val playback = playbackAhead(repository, 20 * 60_000L)
        repository.saveConfig(repository.loadConfig().copy(lastScheduledTriggerMillis = playback))

        Robolectric.buildActivity(MainActivity::class.java).setup()
        val service = shadowOf(context).nextStartedService
        assertEquals(MorningPreparationService::class.java.name, service?.component?.className)
        // The service must be aimed at the recorded playback time, not at a newly computed one.
        assertEquals(playback, service.getLongExtra(MorningPreparationService.EXTRA_TARGET_PLAYBACK_TIME, 0L))
    }
}

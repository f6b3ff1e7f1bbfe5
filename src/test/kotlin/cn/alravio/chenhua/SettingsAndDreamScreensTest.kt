/*
 * Exercises MainActivity's settings tab, city detection, dream tab and update row under
 * Robolectric by clicking its real views. After each tap it idles the main looper, then reads back
 * stores, scheduled alarms, the clipboard, toasts, dialogs and started intents. launch signs in
 * against the shared MockWebServer before building the activity, so every screen starts past
 * login. Dialogs are reached through ShadowDialog's latest dialog, and permission prompts are
 * answered by returning a result to the request activity the app started. The https update test
 * replaces the process-wide default SSL socket factory, and tearDown puts it back before stopping
 * the server.
 */
package cn.alravio.chenhua

import android.Manifest
import android.app.Activity
import android.app.AlarmManager
import android.content.ClipboardManager
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Address
import android.location.Geocoder
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import cn.alravio.chenhua.data.session.DreamSessionStatus
import cn.alravio.chenhua.data.session.DreamSessionStore
import cn.alravio.chenhua.generation.CloudGatewayStore
import cn.alravio.chenhua.generation.MorningRunLogStore
import cn.alravio.chenhua.generation.MorningTalkRepository
import cn.alravio.chenhua.security.ApiKeyStore
import cn.alravio.chenhua.update.UpdateController
import java.io.File
import java.security.KeyStore
import java.time.Duration
import java.util.Locale
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAlarmManager
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** The code builds a new Geocoder per lookup, so its answer comes from a shadow of the class. */
@Implements(Geocoder::class)
class CityGeocoder {
    /**
     * Replaces Geocoder.getFromLocation for the tests that list this shadow; it ignores the
     * coordinates and maxResults and returns a single Address whose only field set is the
     * locality.
     */
    @Implementation
    protected fun getFromLocation(latitude: Double, longitude: Double, maxResults: Int): List<Address> =
        listOf(Address(Locale.CHINA).apply { locality = "杭州市" })
}

/** Settings, city detection, the dream tab and the update row, driven through MainActivity's own views. */
@RunWith(RobolectricTestRunner::class)
class SettingsAndDreamScreensTest {
    private val server = MockWebServer()
    private val app = RuntimeEnvironment.getApplication()
    /**
     * The default factory is static across the JVM, so it is saved here to undo serveHttps and
     * keep later tests on the normal factory.
     */
    private val defaultSslFactory = HttpsURLConnection.getDefaultSSLSocketFactory()

    @After
    fun tearDown() {
        HttpsURLConnection.setDefaultSSLSocketFactory(defaultSslFactory)
        server.shutdown()
    }

    /**
     * Signing in first matters because the activity decides at setup whether to show the login
     * screen. setup() runs create, start and resume, and the controller is returned so a test can
     * drive pause and resume later.
     */
    private fun launch(): ActivityController<MainActivity> {
        signInTo(app, server)
        return Robolectric.buildActivity(MainActivity::class.java).setup()
    }

    private fun start() = launch().get()

    /**
     * Idling after the click runs the work the tap posted to the main looper before the test
     * asserts.
     */
    private fun MainActivity.click(id: Int) {
        findViewById<View>(id).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun MainActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    /**
     * Flattens the view hierarchy in preorder, the view itself first and then each child's subtree
     * in child order. The dialog's EditTexts are therefore found in layout order.
     */
    private fun View.tree(): List<View> =
        listOf(this) + ((this as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { g.getChildAt(it).tree() } } ?: emptyList())

    private fun latestDialog() = ShadowDialog.getLatestDialog() as AlertDialog

    /** Taps a button of the latest dialog; AlertDialog hands the tap on through the main looper. */
    private fun tapDialog(which: Int) {
        latestDialog().getButton(which).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Trigger times of the scheduled alarms whose saved intent carries the given trigger kind; an
     * empty list when none matches.
     */
    private fun alarms(kind: String) = shadowOf(app.getSystemService(AlarmManager::class.java)).scheduledAlarms
        .filter { shadowOf(it.operation).savedIntent.getStringExtra(AlarmReceiver.EXTRA_TRIGGER_KIND) == kind }
        .map { it.triggerAtTime }

    /**
     * The API key card and the test trigger button sit behind the advanced toggle, so both taps
     * are needed first.
     */
    private fun openAdvancedSettings() = start().apply { click(R.id.tabSettings); click(R.id.layoutAdvancedToggle) }

    @Test
    fun apiKeyDialogSavesTypedKeysAndKeepsStoredKeyForBlankField() {
        // A Mimo key is stored beforehand, so leaving the middle field blank can be shown to keep
        // it.
        val keys = ApiKeyStore(app).apply { saveMimoKey("m0") }
        val activity = openAdvancedSettings()
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.cardApiKey).visibility)
        activity.click(R.id.btnApiKeyAdvanced)

        val dialog = latestDialog()
        // The first three EditTexts are taken in tree order; the test relies on that order being
        // DeepSeek, Mimo, Tavily.
        val (deepSeek, _, tavily) = dialog.window!!.decorView.tree().filterIsInstance<EditText>()
        // The padded input is expected back as "d1", so surrounding spaces are trimmed on save.
        deepSeek.setText(" d1 ")
        tavily.setText("t1")
        tapDialog(DialogInterface.BUTTON_POSITIVE)

        assertEquals(listOf("d1", "m0", "t1"), listOf(keys.loadDeepSeekKey(), keys.loadMimoKey(), keys.loadTavilyKey()))
        assertTrue(activity.text(R.id.btnApiKeyAdvanced).endsWith("云端文本、云端声音、联网检索 已配置"))
        assertFalse(dialog.isShowing)
    }

    @Test
    fun testButtonArmsThirtySecondAlarmOnlyWithExactPermissionAndCopyPutsSummaryOnClipboard() {
        // Without exact-alarm permission the tap arms no TEST alarm.
        ShadowAlarmManager.setCanScheduleExactAlarms(false)
        val activity = openAdvancedSettings()
        activity.click(R.id.btnTestTrigger)
        assertEquals(emptyList<Long>(), alarms("TEST"))

        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        // The trigger must fall between 30 s after the time taken before the tap and 30 s after
        // the time taken after it. For example, with before = T the alarm lies in T + 30_000 up to
        // T + 30_000 plus the time the tap took.
        val before = System.currentTimeMillis()
        activity.click(R.id.btnTestTrigger)
        assertTrue(alarms("TEST").single() in before + 30_000L..System.currentTimeMillis() + 30_000L)
        assertEquals(activity.getString(R.string.cancel_test_playback), activity.text(R.id.btnTestTrigger))
        // A second tap cancels the pending test.
        activity.click(R.id.btnTestTrigger)
        assertEquals(emptyList<Long>(), alarms("TEST"))
        assertEquals(activity.getString(R.string.btn_test_trigger), activity.text(R.id.btnTestTrigger))

        // The copied text must equal both the run log's diagnostic summary and the summary shown
        // on screen.
        activity.click(R.id.btnCopySummary)
        val clip = app.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text.toString()
        assertEquals(MorningRunLogStore(app).buildDiagnosticSummary(), clip)
        assertEquals(activity.text(R.id.tvDiagnosticSummary), clip)
    }

    @Test
    fun signOutSendsLogoutWithTheTokenAndShowsTheLoginScreen() {
        val activity = start()
        // The logout reply is queued before the taps; start() has already signed in with token-1.
        server.enqueue(MockResponse().setBody("""{"ok":true}"""))
        activity.click(R.id.tabSettings)
        activity.click(R.id.btnCloudGatewaySetup)
        // The neutral button of the gateway dialog is the one that signs out.
        tapDialog(DialogInterface.BUTTON_NEUTRAL)
        // The logout runs off the main thread, so the test polls until the login container shows.
        waitUntil { activity.findViewById<View>(R.id.containerLogin).visibility == View.VISIBLE }

        val request = server.takeRequest()
        // The bearer token is the token-1 that signInTo saved.
        assertEquals("POST /v1/auth/logout Bearer token-1", "${request.method} ${request.path} ${request.getHeader("Authorization")}")
        assertFalse(CloudGatewayStore(app).load().isLoggedIn)
    }

    /** The network provider on (or both off) with a last known fix in Hangzhou. */
    private fun location(on: Boolean) = shadowOf(app.getSystemService(LocationManager::class.java)).apply {
        // GPS is always off, so on = false leaves no enabled provider; the last known fix is set
        // either way.
        setProviderEnabled(LocationManager.NETWORK_PROVIDER, on)
        setProviderEnabled(LocationManager.GPS_PROVIDER, false)
        setLastKnownLocation(LocationManager.NETWORK_PROVIDER, Location(LocationManager.NETWORK_PROVIDER).apply {
            latitude = 30.27; longitude = 120.15
        })
    }

    /** Answers the latest system permission prompt as the user would; returns the permissions it asked for. */
    private fun MainActivity.answerPermissionPrompt(grant: Boolean): List<String> {
        // The permission request arrives as a started activity whose intent lists the permission
        // names. Granting updates the shadow application first, so checks made inside the result
        // callback already see the grant.
        val prompt = shadowOf(this).nextStartedActivity
        val names = prompt.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES")!!
        if (grant) shadowOf(app).grantPermissions(*names)
        val results = IntArray(names.size) { if (grant) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED }
        shadowOf(this).receiveResult(prompt, Activity.RESULT_OK, Intent(prompt).putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results))
        return names.toList()
    }

    /**
     * Reads the saved config, so the check covers persistence and not just the text field.
     */
    private fun cityDetected() = MorningTalkRepository(app).loadConfig().locationCity == "杭州市"

    @Test
    @Config(shadows = [CityGeocoder::class])
    fun detectCityAsksForLocationPermissionThenFillsAndSavesTheCity() {
        // Location must be on before start(), since the detection reads the provider state when
        // the button is tapped.
        location(on = true)
        val activity = start()
        activity.click(R.id.btnAdjustSettings)
        // The first launch's notification prompt is answered before anything else can ask.
        assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), activity.answerPermissionPrompt(grant = false))
        // Tapping detect asks for location permission; the test answers with a grant.
        activity.click(R.id.btnEditorDetectLocation)
        assertTrue(Manifest.permission.ACCESS_FINE_LOCATION in activity.answerPermissionPrompt(grant = true))
        // Polled because the lookup and save finish off the main thread.
        waitUntil { cityDetected() }

        assertEquals("杭州市", activity.text(R.id.editEditorLocationCity))
        assertEquals("已定位到 杭州市", ShadowToast.getTextOfLatestToast())
    }

    @Test
    @Config(shadows = [CityGeocoder::class])
    fun detectCityWithLocationOffOpensSystemSettingsAndRetriesOnReturn() {
        // The permission is granted up front, so no prompt appears and the location-off path is
        // reached directly.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        location(on = false)
        // The controller is kept so the return from system settings can be simulated with pause
        // and resume.
        val controller = launch()
        val activity = controller.get()
        activity.click(R.id.btnAdjustSettings)
        activity.click(R.id.btnEditorDetectLocation)
        waitUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
        // The positive button of the location-off dialog opens the system location settings.
        tapDialog(DialogInterface.BUTTON_POSITIVE)
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).nextStartedActivity.action)
        // Nothing is filled in while location is off, and the detect button is enabled again for a
        // retry.
        assertEquals("", activity.text(R.id.editEditorLocationCity))
        assertTrue(activity.findViewById<View>(R.id.btnEditorDetectLocation).isEnabled)

        location(on = true)
        // Resuming the activity after location is switched on retries the detection without a
        // second tap.
        controller.pause().resume()
        waitUntil { cityDetected() }
        assertEquals("杭州市", activity.text(R.id.editEditorLocationCity))
    }

    @Test
    fun dreamTenMinuteButtonCreatesPreparingSessionAndCancelEndsIt() {
        val activity = start()
        activity.click(R.id.tabDream)
        val before = System.currentTimeMillis()
        // The ten-minute button sets the target 600_000 ms after the tap.
        activity.click(R.id.btnDreamPage10min)

        val store = DreamSessionStore(app)
        val session = store.loadRecent(1).single()
        assertEquals(DreamSessionStatus.PREPARING, session.status)
        // The window is bounded by the clock read before and after the tap, each plus 600_000 ms.
        assertTrue(session.targetPlaybackMillis in before + 600_000L..System.currentTimeMillis() + 600_000L)
        // Exactly one DREAM_PLAYBACK alarm is armed, at the session's target time.
        assertEquals(listOf(session.targetPlaybackMillis), alarms("DREAM_PLAYBACK"))
        val service = shadowOf(app).nextStartedService
        assertEquals(DreamPreparationService::class.java.name, service.component!!.className)
        // The service intent names the session it prepares by its id extra.
        assertEquals(session.sessionId, service.getStringExtra("cn.alravio.chenhua.extra.DREAM_SESSION_ID"))
        assertEquals("晚梦已安排", activity.text(R.id.tvDreamPageStatusTitle))
        // The action buttons stay hidden while a session is preparing.
        assertEquals(View.GONE, activity.findViewById<View>(R.id.frameDreamPageActions).visibility)

        // Cancelling marks the session EXPIRED, removes its playback alarm and shows the actions
        // again.
        activity.click(R.id.btnDreamCancelSession)
        assertEquals(DreamSessionStatus.EXPIRED, store.findBySessionId(session.sessionId)!!.status)
        assertEquals(emptyList<Long>(), alarms("DREAM_PLAYBACK"))
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.frameDreamPageActions).visibility)

        // A played session with no recorded end stays shown, and no fade-out and in of the page keeps coming back.
        store.upsert(session.copy(sessionId = "played", status = DreamSessionStatus.PLAYED))
        // Switching tabs away and back rebuilds the dream page from the stored sessions.
        activity.click(R.id.tabHome)
        activity.click(R.id.tabDream)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
        assertEquals("这一段已经落下", activity.text(R.id.tvDreamPageStatusTitle))
        // A zero next scheduled time means no task is left waiting on the main looper after ten
        // idle seconds, so no animation keeps re-posting itself.
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).nextScheduledTaskTime)
    }

    /** An https MockWebServer with a fresh self-signed certificate for localhost, trusted by HttpsURLConnection. */
    private fun serveHttps() {
        // The temp file is deleted so that keytool creates a new keystore at that path instead of
        // reading an empty file.
        val file = File.createTempFile("update", ".p12").apply { delete() }
        // Uses keytool from the JDK that runs the tests.
        val keytool = File(System.getProperty("java.home"), "bin/keytool").path
        ProcessBuilder(keytool, "-genkeypair", "-alias", "s", "-keyalg", "RSA", "-dname", "CN=localhost", "-ext",
            "SAN=dns:localhost,ip:127.0.0.1", "-validity", "2", "-storetype", "PKCS12", "-keystore", file.path,
            "-storepass", "secret", "-keypass", "secret").start().waitFor()
        val keys = KeyStore.getInstance("PKCS12").apply { file.inputStream().use { load(it, "secret".toCharArray()) } }
        // The trust store holds only this one certificate, so this context trusts just the test
        // server.
        val trust = KeyStore.getInstance("PKCS12").apply { load(null, null); setCertificateEntry("s", keys.getCertificate("s")) }
        // One context serves both ends: its key managers give the server its certificate, and its
        // trust managers let the client accept it.
        val ssl = SSLContext.getInstance("TLS").apply {
            init(KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keys, "secret".toCharArray()) }.keyManagers,
                TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply { init(trust) }.trustManagers, null)
        }
        // The update check goes through HttpsURLConnection, so the client side is set as its
        // default factory.
        HttpsURLConnection.setDefaultSSLSocketFactory(ssl.socketFactory)
        // The second argument leaves the server answering directly, without acting as a tunnel
        // proxy.
        server.useHttps(ssl.socketFactory, false)
    }

    @Test
    fun updateRowShowsAvailableVersionWithDialogThenFailedCheck() {
        // Runs before start() so that server.url returns https addresses.
        serveHttps()
        val activity = start()
        // The row checks the manifest URL its controller is given; this one points it at the local server.
        UpdateController(activity, server.url("/update.json").toString()).setup()
        val page = server.url("/android/").toString()
        server.enqueue(MockResponse().setBody("""{"schemaVersion":1,"android":{"packageName":"cn.alravio.chenhua",
            "latestVersionCode":7,"latestVersionName":"1.6","downloadPageUrl":"$page","apkUrl":"${page}c.apk"}}"""))
        activity.click(R.id.tabSettings)
        activity.click(R.id.rowAppUpdate)
        // Polled because the manifest is fetched off the main thread.
        waitUntil { activity.text(R.id.tvAppUpdateStatus) == activity.getString(R.string.update_status_available) }
        assertEquals("/update.json", server.takeRequest().path)
        assertTrue(latestDialog().isShowing)
        tapDialog(DialogInterface.BUTTON_POSITIVE)
        // Confirming the dialog opens the download page URL, not the apk URL.
        assertEquals(page, shadowOf(activity).nextStartedActivity.dataString)

        // A 500 reply to the next check turns the row's status to failed.
        server.enqueue(MockResponse().setResponseCode(500))
        activity.click(R.id.rowAppUpdate)
        waitUntil { activity.text(R.id.tvAppUpdateStatus) == activity.getString(R.string.update_status_failed) }
    }
}

package cn.alravio.chenhua

import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import cn.alravio.chenhua.generation.CloudGatewayStore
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

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val server = MockWebServer()

    @After
    fun tearDown() = server.shutdown()

    @Test
    fun startsSignedOutThenSignsInToHome() {
        server.start()
        val context = RuntimeEnvironment.getApplication()
        CloudGatewayStore(context).save(true, server.url("/").toString(), null)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val login = activity.findViewById<View>(R.id.containerLogin)
        assertEquals(View.VISIBLE, login.visibility)

        activity.findViewById<Button>(R.id.btnLoginSubmit).performClick()
        val error = activity.findViewById<TextView>(R.id.tvLoginError)
        assertEquals(activity.getString(R.string.toast_phone_required), error.text.toString())

        server.enqueue(MockResponse().setBody("""{"ok":true,"token":"t1","account":{"phoneTail":"8000"},"expiresAt":0}"""))
        activity.findViewById<EditText>(R.id.etLoginPhone).setText("13800138000")
        activity.findViewById<EditText>(R.id.etLoginPassword).setText("secret")
        activity.findViewById<Button>(R.id.btnLoginSubmit).performClick()
        waitUntil { CloudGatewayStore(context).load().isLoggedIn && login.visibility == View.GONE }

        val request = server.takeRequest()
        assertEquals("/v1/auth/password/login", request.path)
        assertTrue(request.body.readUtf8().contains("13800138000"))
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.containerHome).visibility)
        assertTrue(activity.findViewById<TextView>(R.id.tvPlayTime).text.isNotBlank())
    }
}

package cn.alravio.chenhua.generation

import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class CloudAuthClientTest {
    private val server = MockWebServer()
    private val store = CloudGatewayStore(RuntimeEnvironment.getApplication())

    @After
    fun tearDown() = server.shutdown()

    @Test
    fun signInSendsCredentialsAndTheCallerStoresTheSession() {
        store.save(true, server.url("/").toString() + "/", null)
        server.enqueue(MockResponse().setBody("""{"ok":true,"token":"t9","account":{"phoneTail":"8000"},"expiresAt":4102444800000}"""))
        val gateway = store.load()
        val session = CloudAuthClient().loginWithPassword(gateway, "13800138000", "pw")
        // What LoginGateController does with the result.
        store.saveAuthSession(session.token, session.phoneTail, session.expiresAtMillis)

        val request = server.takeRequest()
        assertEquals("POST /v1/auth/password/login", "${request.method} ${request.path}")
        val body = JSONObject(request.body.readUtf8())
        assertEquals("13800138000|pw|${gateway.installationId}", "${body["phone"]}|${body["password"]}|${body["installationId"]}")
        assertEquals(gateway.installationId, request.getHeader("X-Chenhua-Installation-Id"))
        val saved = store.load()
        assertTrue(saved.isReady())
        assertEquals("t9|8000|4102444800000", "${saved.authToken}|${saved.accountPhoneTail}|${saved.authExpiresAtMillis}")
        assertEquals(CloudGatewayConfig.DEFAULT_BASE_URL, saved.baseUrl)
    }

    @Test
    fun rejectedSignInSurfacesTheServerCode() {
        store.save(true, server.url("/").toString(), null)
        val rejection = """{"ok":false,"error":{"code":"invalid_credentials","message":"bad"}}"""
        server.enqueue(MockResponse().setResponseCode(401).setBody(rejection))
        server.enqueue(MockResponse().setBody(rejection))
        repeat(2) {
            val error = assertThrows(IllegalStateException::class.java) {
                CloudAuthClient().loginWithPassword(store.load(), "13800138000", "wrong")
            }
            assertEquals("invalid_credentials: bad", error.message)
        }
        assertTrue(!store.load().isLoggedIn)
    }
}

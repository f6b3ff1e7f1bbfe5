/*
 * Checks that CloudAuthClient turns a gateway rejection into an IllegalStateException reading
 * "code: message". This holds both for a 401 reply and for a 200 reply whose body says ok:false,
 * and afterwards the stored gateway state is still not logged in.
 */
package cn.alravio.chenhua.generation

import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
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
    fun rejectedSignInSurfacesTheServerCode() {
        // Points the gateway at the mock server with no session; each of the two loop rounds
        // consumes one queued reply, the 401 first.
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

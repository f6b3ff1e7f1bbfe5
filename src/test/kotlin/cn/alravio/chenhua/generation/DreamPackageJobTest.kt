/*
 * Calls DreamCloudContentProvider.generate for an already-submitted dream package job against a
 * mock gateway. The gateway answers one status poll, then sends a result with only 3 segments and
 * 2 TTS parts. The provider must report a segment parse error and return no script.
 */
package cn.alravio.chenhua.generation

import cn.alravio.chenhua.data.dream.DreamConfig
import cn.alravio.chenhua.signInTo
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class DreamPackageJobTest {
    private val server = MockWebServer()
    private val context = RuntimeEnvironment.getApplication()
    /**
     * lazy defers building the provider and its store until the test body, after setUp has signed
     * in against the server.
     */
    private val provider by lazy { DreamCloudContentProvider(context, CloudGatewayStore(context)) }
    private val config = DreamConfig()

    @Before
    fun setUp() = signInTo(context, server)

    @After
    fun tearDown() = server.shutdown()

    @Test
    fun scriptWithTooFewSegmentsIsAParseError() {
        // As DreamPreparationService polls a submitted package job once (network context left out here).
        server.enqueue(MockResponse().setBody("""{"status":"succeeded"}"""))
        // succeededJob (defined in MorningPackageJobTest.kt) gives a result holding 3 segments and
        // parts 1 and 2.
        server.enqueue(succeededJob(3, listOf(1, 2)))
        val short = provider.generate(
            config, "night_intention", 456L, "mimo", submittedScriptJobId = "d1", submittedScriptJobType = "dream_package",
            includeNetworkContext = false, singlePollSubmittedJob = true,
        )
        assertEquals("parse_error:not_enough_segments", short.providerError)
        assertNull(short.script)
    }
}

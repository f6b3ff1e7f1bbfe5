package cn.alravio.chenhua.generation

import cn.alravio.chenhua.catalog.VoiceCatalog
import cn.alravio.chenhua.data.dream.DreamConfig
import cn.alravio.chenhua.signInTo
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONObject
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
    private val provider by lazy { DreamCloudContentProvider(context, CloudGatewayStore(context)) }
    private val config = DreamConfig()

    @Before
    fun setUp() = signInTo(context, server)

    @After
    fun tearDown() = server.shutdown()

    // As DreamPreparationService polls a submitted package job once (network context left out here).
    private fun fetch(reply: MockResponse): CloudDreamResult {
        server.enqueue(MockResponse().setBody("""{"status":"succeeded"}"""))
        server.enqueue(reply)
        return provider.generate(
            config, "night_intention", 456L, "mimo", submittedScriptJobId = "d1", submittedScriptJobType = "dream_package",
            includeNetworkContext = false, singlePollSubmittedJob = true,
        )
    }

    @Test
    fun submitThenFetchTwoParts() {
        server.enqueue(MockResponse().setBody("""{"ok":true,"jobId":"d1"}"""))
        val voice = VoiceCatalog.defaultPreset()
        val handoff = provider.submitDreamPackageJob(config, "night_intention", 456L, voice)!!
        assertEquals("d1|dream_package", "${handoff.jobId}|${handoff.jobType}")
        val submit = server.takeRequest()
        assertEquals("POST /v1/dream/package/jobs", "${submit.method} ${submit.path}")
        val body = JSONObject(submit.body.readUtf8())
        val injectables = body.getJSONObject("userPromptInjectables")
        assertEquals("night_intention|night_intention", "${body["profileId"]}|${injectables["profileId"]}")
        assertEquals(true, injectables.getJSONObject("dateTime").has("hour"))
        val meta = body.getJSONObject("meta")
        assertEquals("180|456|${voice.id}", "${meta["targetDurationSeconds"]}|${meta["targetPlaybackMillis"]}|${meta.getJSONObject("ttsRequest")["voiceId"]}")

        val result = fetch(succeededJob(4, listOf(1, 2)))
        assertEquals(4, result.script!!.segments.size)
        assertEquals(listOf(1, 2), result.ttsParts.map { it.partIndex })
        assertEquals("灯|cs", "${result.dreamIntention["name"]}|${result.contextSummary}")
        assertEquals("/v1/dream/package/jobs/d1?includeResult=0", server.takeRequest().path)
        assertEquals("/v1/dream/package/jobs/d1?includeResult=1", server.takeRequest().path)
    }

    @Test
    fun resultsWithoutAUsableScriptAreParseErrors() {
        val noScript = fetch(MockResponse().setBody("""{"status":"succeeded","result":{"ok":true,"provider":"p"}}"""))
        assertEquals("parse_error:no_script", noScript.providerError)
        val short = fetch(succeededJob(3, listOf(1, 2)))
        assertEquals("parse_error:not_enough_segments", short.providerError)
        assertNull(short.script)
    }
}

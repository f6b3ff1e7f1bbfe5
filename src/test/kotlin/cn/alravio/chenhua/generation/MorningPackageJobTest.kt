/*
 * succeededJob builds the gateway's succeeded-job reply, which is shared with DreamPackageJobTest.
 * The test starts MorningPreparationService with the id of an already-submitted morning package
 * job and lets it poll the mock gateway. It then waits until MorningTalkRepository reports FAILED.
 * The stored error must give the number of parts received, and the first request must be a status
 * poll that leaves the result out.
 */
package cn.alravio.chenhua.generation

import android.content.Intent
import android.util.Base64
import cn.alravio.chenhua.MorningPreparationService
import cn.alravio.chenhua.signInTo
import cn.alravio.chenhua.waitUntil
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** A succeeded job reply: [segments] script segments and one base64 part per index in [parts] ([part] gives its bytes). */
fun succeededJob(segments: Int, parts: List<Int>, part: (Int) -> ByteArray = { byteArrayOf(it.toByte(), 1) }): MockResponse {
    // Segments are numbered from 1 (第1段, 第2段, …), each with tone calm and a 500 ms pause after it.
    val segmentJson = (1..segments).joinToString(",") { """{"text":"第${it}段","tone":"calm","pause_after_ms":500}""" }
    // By default part n carries the two bytes [n, 1]; NO_WRAP keeps the base64 free of line breaks
    // so it stays valid inside a JSON string.
    val partJson = parts.joinToString(",") {
        """{"partIndex":$it,"format":"wav","audioBase64":"${Base64.encodeToString(part(it), Base64.NO_WRAP)}"}"""
    }
    // The reply holds both the script and the TTS parts, and includes dream_intention so the same
    // body also serves the dream provider's test.
    return MockResponse().setBody(
        """{"status":"succeeded","result":{"ok":true,"provider":"p","script":{"title":"t","delivery_note":"n",""" +
            """"segments":[$segmentJson],"dream_intention":{"name":"灯"},"context_summary":"cs"},"ttsParts":[$partJson]}}""",
    )
}

@RunWith(RobolectricTestRunner::class)
class MorningPackageJobTest {
    private val server = MockWebServer()
    private val context = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() = signInTo(context, server)

    @After
    fun tearDown() = server.shutdown()

    @Test
    fun serviceFailsAPackageWithTooFewParts() {
        // The first poll reply says succeeded but carries no result; the second reply carries it.
        server.enqueue(MockResponse().setBody("""{"status":"succeeded"}"""))
        server.enqueue(succeededJob(3, listOf(1, 2)))
        val intent = Intent(context, MorningPreparationService::class.java)
            .putExtra(MorningPreparationService.EXTRA_TARGET_PLAYBACK_TIME, System.currentTimeMillis() + 3_600_000L)
            .putExtra(MorningPreparationService.EXTRA_SCRIPT_JOB_ID, "j2")
            .putExtra(MorningPreparationService.EXTRA_SCRIPT_JOB_TYPE, "morning_package")
        Robolectric.buildService(MorningPreparationService::class.java, intent).create().startCommand(0, 1)
        val repository = MorningTalkRepository(context)
        waitUntil { repository.loadState().status == MorningTalkStatus.FAILED }
        // The trailing 2 is the count of parts in the reply, parts 1 and 2.
        assertEquals("morning_package_missing_tts_parts:2", repository.loadState().error)
        // takeRequest returns the earliest request, so the service's first call is the status poll
        // with includeResult=0.
        assertEquals("/v1/morning/package/jobs/j2?includeResult=0", server.takeRequest().path)
    }
}

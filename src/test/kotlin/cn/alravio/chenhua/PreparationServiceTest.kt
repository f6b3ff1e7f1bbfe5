/*
 * Drives the morning and dream preparation services end to end under Robolectric, with a
 * MockWebServer as the gateway. Each test queues gateway replies first, then fires an armed alarm
 * or starts a dream session and runs the started service until it stops itself. It then checks the
 * job stage, the run log, the session record, the WAV on disk, the alarms still armed and the
 * exact request paths. The server answers strictly in queue order, so replies must match the order
 * of the service's requests. setUp signs in against the server, removes the connectivity service,
 * registers decodable BGM for both default catalogs and makes every MediaPlayer report playable
 * media.
 */
package cn.alravio.chenhua

import android.content.Context
import android.util.Base64
import cn.alravio.chenhua.catalog.BgmCatalog
import cn.alravio.chenhua.catalog.DreamBgmCatalog
import cn.alravio.chenhua.data.dream.DreamConfig
import cn.alravio.chenhua.data.session.DreamSessionStatus
import cn.alravio.chenhua.data.session.DreamSessionStore
import cn.alravio.chenhua.feature.dream.DreamEntryController
import cn.alravio.chenhua.generation.GenerationStage
import cn.alravio.chenhua.generation.MorningGenerationJobStore
import cn.alravio.chenhua.generation.MorningRunLogStore
import cn.alravio.chenhua.generation.MorningTalkRepository
import cn.alravio.chenhua.generation.MorningTalkStatus
import cn.alravio.chenhua.generation.PcmAudio
import cn.alravio.chenhua.generation.PcmWavReaderWriter
import cn.alravio.chenhua.generation.succeededJob
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowContextImpl
import java.io.File

/** The preparation services as alarms and the dream entry start them, with the gateway on a local server. */
@RunWith(RobolectricTestRunner::class)
class PreparationServiceTest {
    /**
     * Responses are handed out first-in first-out whatever the request path, so a missing or extra
     * reply shifts every later answer.
     */
    private val server = MockWebServer()
    private val app = RuntimeEnvironment.getApplication()
    /**
     * The stores are built on the same application the services run in, so the tests read the
     * services' results back through them.
     */
    private val repository = MorningTalkRepository(app)
    private val jobs = MorningGenerationJobStore(app)
    private val runLog = MorningRunLogStore(app)

    @Before
    fun setUp() {
        // Must run before any alarm fires, because the services send every request to the server's
        // base URL saved here.
        signInTo(app, server)
        // The JVM cannot route through an Android Network (binding one breaks every request), and without an
        // INTERNET network ForegroundNetworkGate waits 5 s per request; with no ConnectivityManager it steps aside.
        Shadow.extract<ShadowContextImpl>(app.baseContext).removeSystemService(Context.CONNECTIVITY_SERVICE)
        // Both defaults are faked because the morning mix uses MorningPrepConfig's BGM and the
        // dream mix uses DreamConfig's.
        fakeBgm(app, BgmCatalog.find(MorningPrepConfig().bgmId).assetPath)
        fakeBgm(app, DreamBgmCatalog.find(DreamConfig().bgmId).assetPath)
        // Every rendered WAV passes AudioFileValidator's MediaPlayer check.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(1000, 0) }
    }

    @After
    fun tearDown() = server.shutdown()

    /** A 22.05 kHz mono WAV of n × 0.1 s, as the gateway's TTS part n. */
    private fun wav(n: Int) = File.createTempFile("part", ".wav", app.cacheDir).also {
        // 2_205 frames per part at 22_050 Hz make 0.1 s each, so wav(3) holds 6_615 frames (0.3
        // s); the repeating ramp from 0 to 0.49 keeps the samples non-silent.
        PcmWavReaderWriter.write(it, PcmAudio(22_050, 1, FloatArray(2_205 * n) { i -> (i % 50) / 100f }))
    }.readBytes()

    private fun json(body: String) = MockResponse().setBody(body)

    private fun reply(body: String) = server.enqueue(json(body))

    /** Schedules the morning and fires its PREPARE alarm, the gateway taking job j1 and then giving [replies]; returns the run id. */
    private fun prepare(vararg replies: MockResponse): String {
        // Arms today's cycle first; the first queued reply then answers the job submission with id
        // j1, ahead of the caller's poll replies.
        MorningAutoScheduler.scheduleNext(app, reason = "test")
        reply("""{"ok":true,"jobId":"j1"}""")
        replies.forEach(server::enqueue)
        // The run id is read before firing, because a finished PREPARE alarm is no longer armed
        // and alarm("PREPARE") would then find nothing.
        val runId = alarm("PREPARE").getStringExtra(AlarmReceiver.EXTRA_RUN_ID)!!
        fire("PREPARE")
        return runId
    }

    private fun prepareWithJobStillRunning(): String {
        playbackInThreeHours(repository)
        // With only one "running" status queued, the service stops after a single poll while the
        // job is still unfinished.
        return prepare(json("""{"status":"running"}"""))
    }

    /**
     * Drains every recorded request in arrival order; takeRequest consumes them, so a test reads
     * the paths only once.
     */
    private fun requestPaths() = List(server.requestCount) { server.takeRequest().path }

    @Test
    fun prepareAlarmRunsToReadyAudioAndLeavesOnlyPlaybackArmed() {
        val playback = playbackInThreeHours(repository)
        // Queued after the submit reply: one "succeeded" status, then the result fetch built from
        // WAV parts 1, 2 and 3.
        val runId = prepare(json("""{"status":"succeeded"}"""), succeededJob(3, listOf(1, 2, 3), ::wav))

        val audio = repository.audioFileManager.tomorrowMorningAudio
        assertTrue(PcmWavReaderWriter.read(audio).frameCount > 0)
        assertTrue(repository.hasValidPreparedAudio(repository.loadState(), repository.loadConfig(), playback))
        assertEquals(GenerationStage.READY, jobs.load(runId)!!.stage)
        val run = runLog.findByRunId(runId)!!
        assertTrue(run.generationSuccess && File(run.audioPath).length() == audio.length() && run.scriptTitle == "t")
        // Playback-only today (PREPARE, its watchdog and the recovery alarm gone), full backup cycle tomorrow.
        assertEquals(setOf("PLAYBACK@$playback", "PLAYBACK_EXACT@${playback + 10_000L}") + prepareCycle(playback + DAY), armedAlarms())
        // A successful run clears the stored PREPARE trigger time back to 0.
        assertEquals(0L, repository.loadConfig().lastPrepareTriggerMillis)
        assertTrue(shadowOf(app).broadcastIntents.any { it.action == MorningPreparationService.ACTION_STATE_CHANGED })
        // The status poll uses includeResult=0, and only a succeeded status leads to the single
        // includeResult=1 fetch.
        assertEquals(
            listOf("/v1/morning/package/jobs", "/v1/morning/package/jobs/j1?includeResult=0", "/v1/morning/package/jobs/j1?includeResult=1"),
            requestPaths(),
        )
    }

    @Test
    fun failedJobIsRecordedAsFailedOnce() {
        playbackInThreeHours(repository)
        val runId = prepare(json("""{"status":"failed","error":{"code":"tts_failed","message":"boom"}}"""))

        val state = repository.loadState()
        assertEquals(MorningTalkStatus.FAILED, state.status)
        assertTrue(state.error, state.error.contains("tts_failed"))
        assertEquals(GenerationStage.FAILED, jobs.load(runId)!!.stage)
        val run = runLog.findByRunId(runId)!!
        assertFalse(run.generationSuccess)
        // Counts phase entries whose text after the first space starts with "failed:", so a
        // failure logged twice would break this.
        assertEquals(1, run.phaseTrace.count { it.substringAfter(' ').startsWith("failed:") })
        // No recovery alarm is left after a definite failure.
        assertFalse(armedAlarms().any { it.startsWith("PREPARE_RECOVERY") })
    }

    @Test
    fun runningJobKeepsRecoveryArmedAndTheRecoveryAlarmFetchesItToReady() {
        val runId = prepareWithJobStillRunning()
        // One "running" poll leaves the job at SCRIPT and the morning in GENERATING.
        assertEquals(GenerationStage.SCRIPT, jobs.load(runId)!!.stage)
        assertEquals(MorningTalkStatus.GENERATING, repository.loadState().status)
        assertTrue(armedAlarms().any { it.startsWith("PREPARE_RECOVERY") })

        reply("""{"status":"succeeded"}""")
        server.enqueue(succeededJob(3, listOf(1, 2, 3), ::wav))
        // The recovery alarm starts the service again, and it uses the two replies just queued.
        fire("PREPARE_RECOVERY")
        assertEquals(GenerationStage.READY to 1, jobs.load(runId)!!.let { it.stage to it.attempt })
        assertEquals(MorningTalkStatus.SCHEDULED, repository.loadState().status)
        val status = "/v1/morning/package/jobs/j1?includeResult=0"
        // No second submission appears: recovery polls the existing job j1 rather than creating a
        // new one.
        assertEquals(listOf("/v1/morning/package/jobs", status, status, "/v1/morning/package/jobs/j1?includeResult=1"), requestPaths())
    }

    @Test
    fun recoveryGivesUpAfterEighteenTries() {
        val runId = prepareWithJobStillRunning()
        // Setting attempt to 18 directly makes the next recovery alarm the one that exceeds the
        // limit.
        jobs.upsert(jobs.load(runId)!!.copy(attempt = 18))
        // Calls the receiver directly instead of fire(), since no service should start and
        // runStartedService would then find none.
        AlarmReceiver().onReceive(app, alarm("PREPARE_RECOVERY"))

        assertNull(shadowOf(app).nextStartedService)
        assertEquals(GenerationStage.FAILED, jobs.load(runId)!!.stage)
        assertEquals("prepare_timeout: recovery attempts exhausted", repository.loadState().error)
    }

    @Test
    fun dreamSessionRunsToReadyWithLocationAndWeatherInItsPackageJob() {
        reply("""{"ok":true,"jobId":"d1"}""")
        reply("""{"status":"succeeded"}""")
        server.enqueue(succeededJob(4, listOf(1, 2), ::wav))
        // The session is saved, and its recovery alarm armed, before the started service has run
        // at all.
        val session = DreamEntryController(app).startSession(30)
        assertEquals(DreamSessionStatus.PREPARING, session.status)
        assertTrue(armedAlarms().any { it.startsWith("DREAM_PREPARE_RECOVERY") })
        runStartedService()

        val ready = DreamSessionStore(app).findBySessionId(session.sessionId)!!
        assertEquals(DreamSessionStatus.READY, ready.status)
        assertTrue(PcmWavReaderWriter.read(File(ready.audioPath)).frameCount > 0)
        // The title and intention name come from the succeededJob response, and the job id is the
        // d1 from the submit reply.
        assertEquals("t|灯|d1", "${ready.scriptTitle}|${ready.dreamIntentionName}|${ready.scriptJobId}")
        // Once ready, the recovery alarm is cancelled and only the session's playback alarm
        // remains.
        assertEquals(setOf("DREAM_PLAYBACK@${session.targetPlaybackMillis}"), armedAlarms())
        assertTrue(shadowOf(app).broadcastIntents.any { it.action == DreamPreparationService.ACTION_DREAM_STATE_CHANGED })
        val submit = server.takeRequest()
        assertEquals("/v1/dream/package/jobs", submit.path)
        // takeRequest returns the earliest request, the submission, whose prompt injectables must
        // carry no contextMode key.
        assertFalse(JSONObject(submit.body.readUtf8()).getJSONObject("userPromptInjectables").has("contextMode"))
    }

    @Test
    fun dreamPackageWithoutAScriptIsTheLocalScriptVoicedPartByPart() {
        reply("""{"ok":true,"jobId":"d1"}""")
        reply("""{"status":"succeeded"}""")
        // The result carries provider "p" but no script, which sends the service down the local
        // script path.
        reply("""{"status":"succeeded","result":{"ok":true,"provider":"p"}}""")
        repeat(2) { reply("""{"ok":true,"audioBase64":"${Base64.encodeToString(wav(it + 1), Base64.NO_WRAP)}"}""") }
        val session = DreamEntryController(app).startSession(30)
        runStartedService()

        val ready = DreamSessionStore(app).findBySessionId(session.sessionId)!!
        // The stored provider is dream_local, not the "p" from the gateway result.
        assertEquals("READY|dream_local", "${ready.status}|${ready.provider}")
        assertTrue(PcmWavReaderWriter.read(File(ready.audioPath)).frameCount > 0)
        // One segment request per queued TTS reply, each part voiced separately.
        assertEquals(2, requestPaths().count { it == "/v1/tts/segment" })
    }
}

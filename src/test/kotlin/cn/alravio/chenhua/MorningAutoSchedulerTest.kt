/*
 * Covers MorningAutoScheduler's bookkeeping. A successful scheduleNext stores the playback and
 * prepare times in the config and writes one run-log entry tagged with its reason; turning
 * auto-play off makes the next call fail and reset the stored trigger to 0. A boot broadcast arms
 * nothing until an auth session is saved, and after that it arms a prepare cycle and logs the run
 * with the source "boot".
 */
package cn.alravio.chenhua

import android.content.Intent
import cn.alravio.chenhua.generation.CloudGatewayStore
import cn.alravio.chenhua.generation.MorningRunLogStore
import cn.alravio.chenhua.generation.MorningTalkRepository
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class MorningAutoSchedulerTest {
    private val app = RuntimeEnvironment.getApplication()
    private val repository = MorningTalkRepository(app)

    @Test
    fun scheduleNextRecordsTheScheduleAndAutoPlayOffClearsIt() {
        val playback = playbackInThreeHours(repository)
        // Preparation runs 30 minutes before playback, for example 10:00 playback gives a 9:30
        // prepare.
        val prepare = playback - 30 * 60_000L
        assertEquals(ScheduleResult.Success(playback, prepare), MorningAutoScheduler.scheduleNext(app, reason = "test"))

        val config = repository.loadConfig()
        assertEquals("$playback|$prepare|true", "${config.lastScheduledTriggerMillis}|${config.lastPrepareTriggerMillis}|${config.lastScheduleSuccess}")
        assertTrue(AutoPlayReadiness.evaluate(app).hasFutureSchedule)
        val run = MorningRunLogStore(app).loadAll().single()
        assertEquals("success|test|$prepare|$playback", "${run.scheduleStatus}|${run.scheduleSource}|${run.prepareTriggerMillis}|${run.triggerMillis}")

        repository.saveConfig(repository.loadConfig().copy(autoPlayEnabled = false))
        // With auto-play off, scheduling fails and the recorded trigger goes back to 0.
        assertTrue(MorningAutoScheduler.scheduleNext(app) is ScheduleResult.Failed)
        assertEquals(0L, repository.loadConfig().lastScheduledTriggerMillis)
    }

    @Test
    fun bootReArmsOnlyOnceTheGatewayIsReady() {
        val playback = playbackInThreeHours(repository)
        val boot = Intent(Intent.ACTION_BOOT_COMPLETED)
        BootReceiver().onReceive(app, boot)
        // Without an auth session, the boot broadcast arms nothing.
        assertEquals(emptySet<String>(), armedAlarms())

        CloudGatewayStore(app).saveAuthSession("token-1", "8000", 0L)
        BootReceiver().onReceive(app, boot)
        assertTrue(armedAlarms().containsAll(prepareCycle(playback)))
        assertEquals("boot", MorningRunLogStore(app).loadAll().single().scheduleSource)
    }
}

package cn.alravio.chenhua

import android.content.Context
import android.view.View
import android.widget.Button
import android.widget.EditText
import cn.alravio.chenhua.catalog.BgmCatalog
import cn.alravio.chenhua.generation.CloudGatewayStore
import cn.alravio.chenhua.generation.MorningTalkRepository
import cn.alravio.chenhua.generation.MorningTalkStatus
import cn.alravio.chenhua.generation.PcmWavReaderWriter
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowContextImpl
import org.robolectric.shadows.ShadowMediaPlayer

/**
 * The app run against the stand-in servers of stubs/ (start them first; README): `mvn -B test -Pstand-in`.
 * Not part of the default suite, which plays the servers itself. From a clean install it signs in on the login
 * screen with the stand-in's account (-Dstandin.phone / -Dstandin.password), then the PREPARE alarm has the
 * gateway write and voice the morning talk, polled on each recovery alarm until the mixed WAV is ready.
 */
@RunWith(RobolectricTestRunner::class)
class StandInRunTest {
    @Test
    fun signInAndPrepareTheMorningTalk() {
        val app = RuntimeEnvironment.getApplication()
        // The JVM cannot route through an Android Network; with no ConnectivityManager the network gate steps aside.
        Shadow.extract<ShadowContextImpl>(app.baseContext).removeSystemService(Context.CONNECTIVITY_SERVICE)
        fakeBgm(app, BgmCatalog.find(MorningPrepConfig().bgmId).assetPath)
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(1000, 0) }

        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.findViewById<EditText>(R.id.etLoginPhone).setText(System.getProperty("standin.phone", "13800138000"))
        activity.findViewById<EditText>(R.id.etLoginPassword).setText(System.getProperty("standin.password", "chenhua123"))
        activity.findViewById<Button>(R.id.btnLoginSubmit).performClick()
        waitUntil { CloudGatewayStore(app).load().isLoggedIn && activity.findViewById<View>(R.id.containerLogin).visibility == View.GONE }

        val repository = MorningTalkRepository(app)
        playbackInThreeHours(repository)
        MorningAutoScheduler.scheduleNext(app, reason = "stand-in run")
        fire("PREPARE", tries = 2_400)
        repeat(10) {
            if (repository.loadState().status != MorningTalkStatus.GENERATING) return@repeat
            Thread.sleep(3_000)
            fire("PREPARE_RECOVERY", tries = 2_400)
        }
        val audio = repository.audioFileManager.tomorrowMorningAudio
        assertTrue(repository.loadState().error, PcmWavReaderWriter.read(audio).frameCount > 0)
        println("Stand-in run: ${repository.loadState().status}, ${audio.length()} bytes at $audio")
    }
}

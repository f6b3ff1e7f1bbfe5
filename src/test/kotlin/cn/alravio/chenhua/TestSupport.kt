package cn.alravio.chenhua

import android.app.AlarmManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.icu.util.Calendar
import android.media.MediaFormat
import android.os.Looper
import cn.alravio.chenhua.generation.CloudGatewayStore
import cn.alravio.chenhua.generation.MorningTalkRepository
import okhttp3.mockwebserver.MockWebServer
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.util.DataSource
import java.io.File

/** Runs the main looper until [condition] holds, letting background threads work in between. */
fun waitUntil(tries: Int = 400, condition: () -> Boolean) {
    repeat(tries) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        Thread.sleep(25)
    }
    throw AssertionError("condition not reached")
}

/** A signed-in session whose gateway is [server] (sign-in writes the default base URL back, so it is set after). */
fun signInTo(context: Context, server: MockWebServer) {
    val store = CloudGatewayStore(context)
    store.saveAuthSession("token-1", "8000", 0L)
    store.save(true, server.url("/").toString(), null)
}

/** 0.1 s of stereo PCM served for the BGM [assetPath] once AssetAudioDecoder has copied it to the cache. */
fun fakeBgm(context: Context, assetPath: String) = ShadowMediaExtractor.addTrack(
    DataSource.toDataSource(File(context.cacheDir, "decoded_asset_" + assetPath.replace('/', '_')).absolutePath),
    MediaFormat.createAudioFormat("audio/mpeg", 44_100, 2),
    ByteArray(17_640) { (it % 97).toByte() },
)

/** Playback three hours ahead, so PREPARE keeps its full 30-minute lead; returns that playback time. */
fun playbackInThreeHours(repository: MorningTalkRepository): Long = playbackAhead(repository, 3 * 3_600_000L)

/** Saves the playback time of day [aheadMillis] from now (to the minute); returns that playback time. */
fun playbackAhead(repository: MorningTalkRepository, aheadMillis: Long): Long {
    // Robolectric's ICU Calendar starts from its own clock, so it is set to the real time SimpleClock reads.
    val at = Calendar.getInstance().apply { timeInMillis = System.currentTimeMillis() + aheadMillis }
    val (hour, minute) = at.get(Calendar.HOUR_OF_DAY) to at.get(Calendar.MINUTE)
    repository.saveConfig(repository.loadConfig().copy(playbackHour = hour, playbackMinute = minute))
    return SimpleClock.nextPlaybackTimeMillis(hour, minute)
}

/** The armed alarms as "kind@trigger", read from the intents AlarmReceiver will be handed. */
fun armedAlarms(): Set<String> = shadowOf(RuntimeEnvironment.getApplication().getSystemService(AlarmManager::class.java))
    .scheduledAlarms.map { "${shadowOf(it.operation).savedIntent.getStringExtra(AlarmReceiver.EXTRA_TRIGGER_KIND)}@${it.triggerAtTime}" }
    .toSet()

/** The four alarms of one preparation cycle whose PLAYBACK is at [playback]. */
fun prepareCycle(playback: Long) = (playback - 30 * 60_000L).let {
    setOf("PREPARE@$it", "PLAYBACK@$playback", "PREPARE_WATCHDOG@${it + 120_000L}", "PLAYBACK_EXACT@${playback + 10_000L}")
}

const val DAY = 86_400_000L

/** The intent of the armed alarm of [kind], as AlarmReceiver will be handed it. */
fun alarm(kind: String): Intent = shadowOf(RuntimeEnvironment.getApplication().getSystemService(AlarmManager::class.java))
    .scheduledAlarms.map { shadowOf(it.operation).savedIntent }.first { it.getStringExtra(AlarmReceiver.EXTRA_TRIGGER_KIND) == kind }

/** Runs the service last started (by a receiver or the dream entry) until it stops itself. */
@Suppress("UNCHECKED_CAST")
fun runStartedService(tries: Int = 400) {
    val intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedService
    val service = Robolectric.buildService(Class.forName(intent.component!!.className) as Class<Service>, intent)
        .create().startCommand(0, 1).get()
    waitUntil(tries) { shadowOf(service).isStoppedBySelf }
}

/** Delivers the armed [kind] alarm to AlarmReceiver and runs the service it starts. */
fun fire(kind: String, tries: Int = 400) {
    AlarmReceiver().onReceive(RuntimeEnvironment.getApplication(), alarm(kind))
    runStartedService(tries)
}

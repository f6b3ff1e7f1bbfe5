package cn.alravio.chenhua

import android.content.Context
import android.media.MediaFormat
import android.os.Looper
import cn.alravio.chenhua.generation.CloudGatewayStore
import okhttp3.mockwebserver.MockWebServer
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.util.DataSource
import java.io.File

/** Runs the main looper until [condition] holds, letting background threads work in between. */
fun waitUntil(condition: () -> Boolean) {
    repeat(400) {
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

/*
 * Plays one short preview clip at a time, from a raw resource or an asset, and tracks which type
 * and index pair is playing so a second toggle on the same item stops it. Every play call runs
 * stop() first, so the previous player is released and onStopped fires before a new clip starts.
 * Clip completion also goes through stop(). The player, type and index are cleared together in
 * stop() and set together only after a clip has started.
 */
package cn.alravio.chenhua.feature.playback

import android.content.Context
import android.media.MediaPlayer
import android.util.Log

class MediaPreviewController(
    private val context: Context,
    private val onStopped: () -> Unit,
) {
    private var player: MediaPlayer? = null
    private var activeType: String = ""
    /**
     * -1 together with the cleared type means nothing is playing, so isActive matches no real
     * item.
     */
    private var activeIndex: Int = -1

    fun isActive(type: String, index: Int): Boolean =
        activeType == type && activeIndex == index

    fun isTypeActive(type: String): Boolean = activeType == type

    fun toggleRawResource(
        type: String,
        index: Int,
        resId: Int,
        onUnavailable: () -> Unit,
    ): Boolean {
        // A repeat toggle on the playing item only stops it and returns false, so the return value
        // tells the caller whether a clip is now playing.
        if (isActive(type, index)) {
            stop()
            return false
        }
        return playRawResource(type, index, resId, onUnavailable)
    }

    fun playRawResource(
        type: String,
        index: Int,
        resId: Int,
        onUnavailable: () -> Unit,
    ): Boolean {
        stop()
        // create() returns null when the resource cannot be prepared; the state then stays cleared
        // by the stop() above and only onUnavailable runs.
        val mp = MediaPlayer.create(context, resId)
        return if (mp != null) {
            mp.setOnCompletionListener { stop() }
            mp.start()
            player = mp
            activeType = type
            activeIndex = index
            true
        } else {
            onUnavailable()
            false
        }
    }

    fun toggleAsset(
        type: String,
        index: Int,
        assetPath: String,
        onUnavailable: (Exception) -> Unit,
    ): Boolean {
        if (isActive(type, index)) {
            stop()
            return false
        }
        return playAsset(type, index, assetPath, onUnavailable)
    }

    fun playAsset(
        type: String,
        index: Int,
        assetPath: String,
        onUnavailable: (Exception) -> Unit,
    ): Boolean {
        stop()
        return try {
            context.assets.openFd(assetPath).use { afd ->
                MediaPlayer().apply {
                    // Stored first, so a failure below still releases it.
                    player = this
                    setDataSource(afd.fileDescriptor, afd.startOffset, afd.length)
                    prepare()
                    setOnCompletionListener { stop() }
                    start()
                }
            }
            // Type and index are recorded only after setup and start have all succeeded, so a
            // failed asset never looks active.
            activeType = type
            activeIndex = index
            true
        } catch (e: Exception) {
            // This releases the player stored before setDataSource; onStopped is not called again
            // here, only once by the stop() at the top.
            player?.release()
            player = null
            Log.w("MediaPreviewController", "Preview asset failed: ${e.message}")
            onUnavailable(e)
            false
        }
    }

    fun stop() {
        // State is cleared before release, so a completion callback or nested call during teardown
        // sees nothing active.
        val mp = player
        player = null
        activeType = ""
        activeIndex = -1

        try {
            if (mp != null) {
                try {
                    // isPlaying or stop() can throw IllegalStateException in a bad player state;
                    // the catch still releases the player.
                    if (mp.isPlaying) mp.stop()
                    mp.release()
                } catch (_: IllegalStateException) {
                    mp.release()
                }
            }
        } finally {
            // Runs even when release throws, and also when no player existed.
            onStopped()
        }
    }
}

/*
 * Runs one MorningTalkGenerator.prepareTomorrow call at a time on a single background thread, and
 * delivers progress, the result and any error on the main thread. The running flag rejects
 * overlapping requests. It is set on the caller's thread and cleared only inside the main-thread
 * completion or error callback, so a new job is accepted only after the previous outcome has been
 * posted.
 */
package cn.alravio.chenhua.generation

import android.os.Handler
import android.os.Looper
import cn.alravio.chenhua.MorningPrepConfig
import cn.alravio.chenhua.catalog.VoicePreset
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class GenerationRunner(
    private val generator: MorningTalkGenerator,
) {
    private val executor: ExecutorService = Executors.newSingleThreadExecutor()
    private val mainHandler = Handler(Looper.getMainLooper())

    @Volatile
    private var running = false

    fun prepareTomorrow(
        config: MorningPrepConfig,
        voicePreset: VoicePreset,
        targetPlaybackMillis: Long,
        onProgress: (GenerationJob, MorningTalkState) -> Unit,
        onComplete: (MorningTalkGenerationResult) -> Unit,
        onError: (Exception) -> Unit,
    ): Boolean {
        // Returns false without queuing anything while an earlier job has not yet posted its
        // outcome.
        if (running) {
            return false
        }

        running = true
        executor.execute {
            try {
                val result = generator.prepareTomorrow(
                    config,
                    voicePreset,
                    targetPlaybackMillis,
                    { job, state ->
                        mainHandler.post { onProgress(job, state) }
                    },
                )
                mainHandler.post {
                    running = false
                    onComplete(result)
                }
            } catch (exception: Exception) {
                mainHandler.post {
                    running = false
                    onError(exception)
                }
            }
        }
        return true
    }

    fun shutdown() {
        executor.shutdownNow()
    }
}

/*
 * Wraps one deferred preparation step as a Runnable, so it can be handed to anything that runs
 * Runnables. When run, it passes every captured value to
 * MorningPreparationService.runDeferredStep. The AtomicBoolean flags and runningJob are shared
 * references, so the step sees changes other code made after construction. The Long times and
 * durations are fixed when the object is built.
 */
package cn.alravio.chenhua

import cn.alravio.chenhua.generation.GenerationJob
import cn.alravio.chenhua.generation.MorningGenerationJobStore
import cn.alravio.chenhua.generation.MorningRunLogStore
import cn.alravio.chenhua.generation.MorningRunRecord
import cn.alravio.chenhua.generation.MorningTalkRepository

import java.util.concurrent.atomic.AtomicBoolean

import kotlin.jvm.internal.Ref

class DeferredPreparationRunnable(
    private val targetPlaybackMillis: Long,
    private val preparationAborted: AtomicBoolean,
    private val jobStore: MorningGenerationJobStore,
    private val effectiveRunId: String,
    private val finished: AtomicBoolean,
    private val logStore: MorningRunLogStore,
    private val record: MorningRunRecord,
    private val repository: MorningTalkRepository,
    private val startedAtMillis: Long,
    private val cancelled: AtomicBoolean,
    private val service: MorningPreparationService,
    private val durationMillis: Long,
    private val runningJob: Ref.ObjectRef<GenerationJob>,
    private val config: MorningPrepConfig
) : Runnable {
    override fun run() {
        // Named arguments matter here because several parameters share a type (three
        // AtomicBooleans, three Longs). A positional mix-up such as finished for cancelled would
        // still compile.
        MorningPreparationService.runDeferredStep(
            targetPlaybackMillis = targetPlaybackMillis,
            preparationAborted = preparationAborted,
            jobStore = jobStore,
            effectiveRunId = effectiveRunId,
            finished = finished,
            logStore = logStore,
            record = record,
            repository = repository,
            startedAtMillis = startedAtMillis,
            cancelled = cancelled,
            service = service,
            durationMillis = durationMillis,
            runningJob = runningJob,
            config = config
        )
    }
}

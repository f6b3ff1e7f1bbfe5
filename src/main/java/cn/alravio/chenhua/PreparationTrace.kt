package cn.alravio.chenhua

import cn.alravio.chenhua.generation.GenerationTrace
import cn.alravio.chenhua.generation.MorningGenerationJobStore
import cn.alravio.chenhua.generation.MorningRunLogStore

import java.util.concurrent.atomic.AtomicBoolean

class PreparationTrace(
    private val jobStore: MorningGenerationJobStore,
    private val effectiveRunId: String,
    private val logStore: MorningRunLogStore,
    private val targetPlaybackMillis: Long,
    private val preparationAborted: AtomicBoolean
) : GenerationTrace {
    override fun updateOperation(name: String, message: String) {
        jobStore.updateOperation(effectiveRunId, name, message)
    }

    override fun appendPhase(phase: String, detail: String) {
        // This runs on every phase, not only the first, so repeat calls for the same run must be
        // harmless. Once the run is aborted, phases are dropped so they cannot follow the terminal record.
        if (preparationAborted.get()) return
        logStore.ensureRecord(effectiveRunId, targetPlaybackMillis)
        logStore.appendPhase(effectiveRunId, phase, detail)
    }

    /**
     * Only reads the shared flag and never sets it.
     */
    override fun shouldAbort(): Boolean = preparationAborted.get()
}

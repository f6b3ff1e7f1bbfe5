/*
 * Holds one immutable snapshot of a morning generation run: its stage and timings, retry count,
 * last error, output audio path, current operation progress and submitted script job.
 */
package cn.alravio.chenhua.generation

/**
 * Only runId and targetPlaybackMillis are required; createdAtMillis takes the clock time at
 * construction, and copy() keeps the earlier value.
 */
data class MorningGenerationJob(
    val runId: String,
    val targetPlaybackMillis: Long,
    val configSnapshot: String = "",
    val stage: GenerationStage = GenerationStage.SCHEDULED,
    val stageStartedAtMillis: Long = 0L,
    val heartbeatAtMillis: Long = 0L,
    val attempt: Int = 0,
    val lastError: String = "",
    val contextSummary: String = "",
    val outputAudioPath: String = "",
    val createdAtMillis: Long = System.currentTimeMillis(),
    val superseded: Boolean = false,
    val operationName: String = "",
    val operationStartedAtMillis: Long = 0L,
    val operationUpdatedAtMillis: Long = 0L,
    val lastProgressMessage: String = "",
    val scriptJobId: String = "",
    val scriptJobType: String = "",
    val scriptJobSubmittedAtMillis: Long = 0L
)

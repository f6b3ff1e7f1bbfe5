/*
 * Snapshot of one generation run's status, stage and progress; the factories build an empty idle
 * job or a running one stamped with a new random id and the current time.
 */
package cn.alravio.chenhua.generation

import java.util.UUID

data class GenerationJob(
    val id: String = "",
    val status: GenerationJobStatus = GenerationJobStatus.IDLE,
    val progressLabel: String = "",
    val stage: String = "",
    val progressPercent: Int = 0,
    val error: String = "",
    val createdAtMillis: Long = 0L,
    val finishedAtMillis: Long = 0L,
    val operationName: String = "",
    val operationStartedAtMillis: Long = 0L,
    val operationUpdatedAtMillis: Long = 0L,
    val lastProgressMessage: String = "",
) {
    companion object {
        /**
         * Values meant for the stage field, though that field accepts any string.
         */
        const val STAGE_SCRIPTING = "SCRIPTING"
        const val STAGE_VOICE = "VOICE"
        const val STAGE_MIXING = "MIXING"
        const val STAGE_COLLECTING = "COLLECTING"
        const val STAGE_FINISHING = "FINISHING"

        /**
         * Every field keeps its default, so the id is empty and the status is IDLE.
         */
        fun idle(): GenerationJob = GenerationJob()

        fun running(label: String): GenerationJob = GenerationJob(
            id = UUID.randomUUID().toString(),
            status = GenerationJobStatus.RUNNING,
            progressLabel = label,
            createdAtMillis = System.currentTimeMillis(),
        )

        /**
         * Like the one-argument form but also sets the stage and percent; the percent is stored as
         * given, with no range check.
         */
        fun running(
            label: String,
            stage: String,
            progressPercent: Int,
        ): GenerationJob = GenerationJob(
            id = UUID.randomUUID().toString(),
            status = GenerationJobStatus.RUNNING,
            progressLabel = label,
            stage = stage,
            progressPercent = progressPercent,
            createdAtMillis = System.currentTimeMillis(),
        )
    }
}

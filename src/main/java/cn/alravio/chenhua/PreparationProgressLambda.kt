/*
 * Handles each progress report for a job, in this order. It stores the mapped stage, writes a
 * debug log, appends a phase entry and updates the run record's prepStage. Finally it broadcasts
 * STATE_CHANGED.
 */
package cn.alravio.chenhua

import android.content.Intent
import android.util.Log

import cn.alravio.chenhua.generation.GenerationJob
import cn.alravio.chenhua.generation.GenerationStage
import cn.alravio.chenhua.generation.MorningGenerationJobStore
import cn.alravio.chenhua.generation.MorningRunLogStore
import cn.alravio.chenhua.generation.MorningRunRecord
import cn.alravio.chenhua.generation.MorningTalkState

internal class PreparationProgressLambda(
    private val jobStore: MorningGenerationJobStore,
    private val effectiveRunId: String,
    private val logStore: MorningRunLogStore,
    private val initialRecord: MorningRunRecord,
    private val service: MorningPreparationService
) : (GenerationJob, MorningTalkState) -> Unit {
    override fun invoke(job: GenerationJob, state: MorningTalkState) {
        // Unrecognised stages pass through unchanged, and a blank stage becomes "init". For
        // example, "UPLOAD" stays "UPLOAD" and "" becomes "init".
        val phaseName = when (job.stage) {
            "COLLECTING" -> "collecting"
            "SCRIPTING" -> "script"
            "MIXING" -> "mixing"
            "VOICE" -> "voice"
            "FINISHING" -> "finish"
            else -> job.stage.ifBlank { "init" }
        }
        // FINISHING is stored as MIXING, and any unknown stage as COLLECTING. So "UPLOAD" is
        // logged as phase "UPLOAD" but stored as COLLECTING.
        jobStore.updateStage(
            effectiveRunId,
            when (job.stage) {
                "COLLECTING" -> GenerationStage.COLLECTING
                "SCRIPTING" -> GenerationStage.SCRIPT
                "MIXING" -> GenerationStage.MIXING
                "VOICE" -> GenerationStage.VOICE
                "FINISHING" -> GenerationStage.MIXING
                else -> GenerationStage.COLLECTING
            }
        )
        Log.d("MorningTalk", "Background preparation progress: stage=$phaseName, percent=${job.progressPercent}, status=${job.status}, runId=$effectiveRunId")
        // The detail joins label and percent, so label "Mixing" at 84 gives "Mixing 84%".
        logStore.appendPhase(
            runId = effectiveRunId,
            phase = phaseName,
            detail = "${job.progressLabel} ${job.progressPercent}%"
        )
        // Falls back to the record captured at start when the run is not stored yet
        logStore.upsert((logStore.findByRunId(effectiveRunId) ?: initialRecord).copy(prepStage = phaseName))
        // setPackage limits delivery of the broadcast to receivers in the service's own package.
        service.sendBroadcast(
            Intent("cn.alravio.chenhua.STATE_CHANGED").setPackage(service.packageName)
        )
    }
}

/*
 * Turns a plain String callback into a progress update. Each label it receives is forwarded to
 * MorningPreparationService.updateProgress with the captured deadline, shared job holder,
 * repository and listener.
 */
package cn.alravio.chenhua

import cn.alravio.chenhua.generation.GenerationDeadline
import cn.alravio.chenhua.generation.GenerationJob
import cn.alravio.chenhua.generation.MorningTalkRepository
import cn.alravio.chenhua.generation.MorningTalkState

import kotlin.jvm.internal.Ref

internal class SubmittedPackageProgressCallback(
    private val deadline: GenerationDeadline?,
    private val runningJob: Ref.ObjectRef<GenerationJob?>,
    private val repository: MorningTalkRepository,
    private val onProgress: (GenerationJob, MorningTalkState) -> Unit
) : (String) -> Unit {
    /**
     * Stage and percent are fixed, so label "x" always yields MIXING, 84%, "x". Only the message
     * changes between calls.
     */
    override fun invoke(label: String) {
        MorningPreparationService.updateProgress(
            deadline = deadline,
            runningJob = runningJob,
            repository = repository,
            onProgress = onProgress,
            message = label,
            stage = "MIXING",
            progressPercent = 84
        )
    }
}

/*
 * Runs one preparation of tomorrow's morning talk. It records a running job, asks the content
 * provider for a script and rejects template or fallback scripts. The TTS provider then turns the
 * script into audio, the file is checked as a playable WAV, and the repository is marked ready.
 * Each stage change saves an updated job and reports it through onProgress with freshly loaded
 * state. Cancellation by trace or deadline is checked around the script and speech calls, and any
 * exception or out-of-memory error is stored as a failed state, reported and rethrown.
 */
package cn.alravio.chenhua.generation

import android.util.Log
import cn.alravio.chenhua.MorningPrepConfig
import cn.alravio.chenhua.RoutineSnapshot
import cn.alravio.chenhua.catalog.VoicePreset
import cn.alravio.chenhua.toSnapshot
import java.util.Locale

/**
 * Content and speech come from the given providers; by default these are the mock ones, with the
 * mock TTS built on the repository's audio file manager.
 */
class MorningTalkGenerator(
    private val repository: MorningTalkRepository,
    private val contentProvider: ContentProvider = MockContentProvider(),
    private val ttsProvider: TtsProvider = MockTtsProvider(repository.audioFileManager),
) {
    /**
     * Returns only on success and throws otherwise. onProgress is called synchronously from this
     * method and from the TTS provider's callback.
     */
    fun prepareTomorrow(
        config: MorningPrepConfig,
        voicePreset: VoicePreset,
        targetPlaybackMillis: Long,
        onProgress: (GenerationJob, MorningTalkState) -> Unit = { _, _ -> },
        trace: GenerationTrace? = null,
        deadline: GenerationDeadline = GenerationDeadline.none(),
    ): MorningTalkGenerationResult {
        val totalStartMs = System.currentTimeMillis()

        // Checked before any repository write, so an already cancelled or expired run leaves
        // stored state untouched.
        ensureCanContinue(trace, deadline, "start")
        var job = GenerationJob.running(
            label = "整理今日内容中",
            stage = "COLLECTING",
            progressPercent = 15,
        )
        // This call and the first onProgress sit outside the try, so an exception from them
        // propagates without markFailedState.
        repository.markGenerating(job, voicePreset.id, targetPlaybackMillis)
        onProgress(job, repository.loadState())

        // Clean up stale audio before starting
        val existingAudio = repository.audioFileManager.tomorrowMorningAudio
        if (existingAudio.exists()) {
            existingAudio.delete()
            Log.d(TAG, "Deleted stale audio before generation")
        }

        try {
            // The job variable is reassigned at every step so that the catch blocks report the
            // latest stage reached.
            job = updateProgress(job, onProgress, trace, deadline, "整理今日内容中", "COLLECTING", 20)
            Log.d(TAG, "Generation phase collecting started target=$targetPlaybackMillis voice=${voicePreset.id}")

            job = updateProgress(job, onProgress, trace, deadline, "生成播报脚本中", "SCRIPTING", 35)
            ensureCanContinue(trace, deadline, "script_request")
            val scriptStartMs = System.currentTimeMillis()
            // The provider gets trace and deadline for its own checks, and the checks around it
            // catch a cancellation that arrived while it ran.
            val script = contentProvider.generate(config, voicePreset, targetPlaybackMillis, trace, deadline)
            Log.d(TAG, "Generation phase scripting completed in ${System.currentTimeMillis() - scriptStartMs}ms")
            ensureCanContinue(trace, deadline, "script_done")
            // Rejects template or fallback output before any audio is made, so only real scripts
            // reach TTS and markReady.
            ensureRealGeneratedScript(script, trace)
            // Written now, before synthesis starts.
            repository.updateContextSummary(script.contextSummary)

            // TTS
            ensureCanContinue(trace, deadline, "tts_start")
            val ttsStartMs = System.currentTimeMillis()
            // Each TTS message is mapped to a stage and percent; for example, a label containing
            // "第 2/3" and "生成中" becomes VOICE at 58. updateProgress inside the callback also
            // checks cancellation.
            val generatedAudio = ttsProvider.synthesize(
                script, voicePreset, config, deadline, onProgress = { message ->
                    val (stage, percent) = progressForTtsLabel(message)
                    job = updateProgress(job, onProgress, trace, deadline, message, stage, percent)
                },
            )
            Log.d(TAG, "Generation phase tts/mix completed in ${System.currentTimeMillis() - ttsStartMs}ms")
            ensureCanContinue(trace, deadline, "audio_generated")

            // A failure is noted in the trace and thrown as IllegalStateException, which the
            // generic catch turns into a failed state.
            val validation = AudioFileValidator.validatePlayableWavFile(generatedAudio)
            if (!validation.isValid) {
                trace?.appendPhase("prepared_audio_invalid", validation.reason)
                throw IllegalStateException("prepared_audio_invalid: ${validation.reason}")
            }

            // Mark ready
            job = updateProgress(job, onProgress, trace, deadline, "最后润色中", "FINISHING", 92)
            ensureCanContinue(trace, deadline, "mark_ready")
            // Stores summaries, voice, audio path and a JSON snapshot of the config the audio was
            // built from.
            repository.markReady(
                scriptSummary = script.summary,
                contextSummary = script.contextSummary,
                voiceId = voicePreset.id,
                audioPath = generatedAudio.absolutePath,
                targetPlaybackMillis = targetPlaybackMillis,
                snapshotJson = RoutineSnapshot.toJson(config.toSnapshot()),
            )

            // Success is reported at 95 percent, so the job never shows 100.
            val completedJob = job.copy(
                status = GenerationJobStatus.SUCCEEDED,
                progressLabel = "明早晨话已准备",
                stage = "FINISHING",
                progressPercent = 95,
                finishedAtMillis = System.currentTimeMillis(),
            )
            repository.saveGenerationJob(completedJob)
            // State is reloaded here and again for the result, so both reflect markReady.
            onProgress(completedJob, repository.loadState())

            Log.d(TAG, "Generation completed in ${System.currentTimeMillis() - totalStartMs}ms")
            return MorningTalkGenerationResult(
                job = completedJob,
                state = repository.loadState(),
                script = script,
            )
        } catch (error: OutOfMemoryError) {
            // OutOfMemoryError is an Error, not an Exception, so it needs its own catch; it is
            // wrapped in an IllegalStateException whose message is saved, reported and thrown.
            val errorMessage = "音频混合内存不足: ${error.message ?: "OutOfMemoryError"}"
            // Recorded against the last job reached, so its stage and percent show where
            // generation stopped.
            repository.markFailedState(errorMessage, job)
            onProgress(
                job.copy(
                    status = GenerationJobStatus.FAILED,
                    progressLabel = "生成失败",
                    error = errorMessage,
                    finishedAtMillis = System.currentTimeMillis(),
                ),
                repository.loadState(),
            )
            Log.e(TAG, "Generation failed with OOM after ${System.currentTimeMillis() - totalStartMs}ms", error)
            throw IllegalStateException(errorMessage, error)
        } catch (error: Exception) {
            // Other exceptions, such as the trace cancellation, are recorded with their message,
            // or a generic label when it is null, and rethrown unchanged.
            val errorMessage = error.message ?: "生成失败"
            repository.markFailedState(errorMessage, job)
            onProgress(
                job.copy(
                    status = GenerationJobStatus.FAILED,
                    progressLabel = "生成失败",
                    error = errorMessage,
                    finishedAtMillis = System.currentTimeMillis(),
                ),
                repository.loadState(),
            )
            throw error
        }
    }

    /**
     * Trace abort is tested first and reported as a cancellation; then the deadline gets the stage
     * name for its own check.
     */
    private fun ensureCanContinue(
        trace: GenerationTrace?,
        deadline: GenerationDeadline,
        stage: String,
    ) {
        if (trace?.shouldAbort() == true) {
            throw PreparationTimeoutException("prepare_timeout: cancelled during $stage")
        }
        deadline.throwIfExceeded(stage)
    }

    /**
     * Checks cancellation before writing, so a cancelled run never saves a newer stage; callers
     * must assign the returned copy back to job.
     */
    private fun updateProgress(
        job: GenerationJob,
        onProgress: (GenerationJob, MorningTalkState) -> Unit,
        trace: GenerationTrace?,
        deadline: GenerationDeadline,
        title: String,
        stage: String,
        percent: Int,
    ): GenerationJob {
        ensureCanContinue(trace, deadline, stage)
        val updated = job.copy(
            progressLabel = title,
            stage = stage,
            progressPercent = percent,
        )
        repository.saveGenerationJob(updated)
        onProgress(updated, repository.loadState())
        return updated
    }

    // Maps a TTS progress label to a stage name and progress percentage
    private fun progressForTtsLabel(label: String): Pair<String, Int> = when {
        // Branch order matters: mixing and saving win over part numbers, and each part's
        // in-progress test comes before its plain one, which would match both. So "第 3/3 生成中"
        // gives 70, "第 3/3" alone 78, and an unmatched label 42.
        label.contains("混合") -> "MIXING" to 82
        label.contains("保存") -> "FINISHING" to 90
        label.contains("第 1/3") && label.contains("生成中") -> "VOICE" to 45
        label.contains("第 1/3") -> "VOICE" to 52
        label.contains("第 2/3") && label.contains("生成中") -> "VOICE" to 58
        label.contains("第 2/3") -> "VOICE" to 65
        label.contains("第 3/3") && label.contains("生成中") -> "VOICE" to 70
        label.contains("第 3/3") -> "VOICE" to 78
        else -> "VOICE" to 42
    }

    /**
     * Throws, after noting the reason in the trace, when the script came from the offline template
     * or carries any fallback marker.
     */
    private fun ensureRealGeneratedScript(script: GeneratedScript, trace: GenerationTrace?) {
        // This test is exact and case-sensitive; the later check lowercases parseMethod and
        // rejects any value containing "fallback".
        if (script.parseMethod == "offline_template") {
            trace?.appendPhase("generation_failed_quality_not_met", "offline_template")
            throw IllegalStateException("generation_failed_quality_not_met: offline_template is playback fallback only")
        }
        val parseMethod = script.parseMethod.lowercase(Locale.ROOT)
        // Warnings, delivery note and title are joined and lowercased, so a warning "Mock Content
        // Provider used" matches the marker "mock content provider".
        val visibleMarker = (script.warnings + script.deliveryNote + script.title)
            .joinToString(" ")
            .lowercase(Locale.ROOT)
        val fallbackMarkers = listOf(
            "cloud gateway failed",
            "mock content provider",
            "本地 mock",
            "本地模板",
            "模板降级",
            "解析降级",
            "已回退到默认脚本",
        )

        if (parseMethod.contains("fallback") || fallbackMarkers.any { visibleMarker.contains(it.lowercase(Locale.ROOT)) }) {
            trace?.appendPhase("generation_failed_quality_not_met", "template_or_fallback_script")
            throw IllegalStateException("generation_failed_quality_not_met: 模板脚本已拦截")
        }
    }

    companion object {
        const val TAG = "MorningTalk"
    }
}

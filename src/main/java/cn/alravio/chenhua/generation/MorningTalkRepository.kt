/*
 * Stores the morning talk's user settings, the prepared-talk state and the generation job record
 * as flat keys in one private SharedPreferences file, and moves the talk through its statuses.
 * Each status change reads the stored state with loadState, writes back a copy with some fields
 * changed through saveState, and sometimes resets the job with GenerationJob.idle(). Whether
 * already prepared audio survives a change depends on the stored status, path, preparation time
 * and target time, and on the WAV file at audioFileManager.tomorrowMorningAudio passing
 * AudioFileValidator. Writes use apply, so a following load sees them in memory before they reach
 * disk.
 */
package cn.alravio.chenhua.generation

import android.content.Context

import cn.alravio.chenhua.MorningPrepConfig
import cn.alravio.chenhua.RoutineSnapshot
import cn.alravio.chenhua.toSnapshot
import cn.alravio.chenhua.catalog.VoiceCatalog

class MorningTalkRepository(context: Context) {
    /**
     * The application context is kept so that the repository does not hold on to the Activity or
     * Service that created it.
     */
    private val appContext = context.applicationContext
    /**
     * Config, talk state and job all share this single file, so every key in the companion must be
     * distinct.
     */
    private val prefs = appContext.getSharedPreferences("morning_prep", Context.MODE_PRIVATE)
    /**
     * The prepared-audio checks below validate this manager's tomorrowMorningAudio file, not the
     * path stored in state.audioPath.
     */
    val audioFileManager: AudioFileManager = AudioFileManager(appContext)

    /**
     * Every field falls back to a fixed default when its key is absent: a 150-second talk at 07:30
     * with auto-play on and all timestamps at 0.
     */
    fun loadConfig(): MorningPrepConfig {
        // The stored set is copied with toSet before "commute" is removed, so the set returned by
        // SharedPreferences is never modified; for example, a stored {"weather", "commute"} loads
        // as {"weather"}.
        val savedTopics = prefs.getStringSet(KEY_TOPICS, MorningPrepConfig.DEFAULT_TOPICS)
            ?: MorningPrepConfig.DEFAULT_TOPICS
        // Both a missing voice id and a blank one fall back to VoiceCatalog.defaultPreset().id.
        return MorningPrepConfig(
            voiceId = prefs.getString(KEY_VOICE_ID, "")?.ifBlank { VoiceCatalog.defaultPreset().id } ?: VoiceCatalog.defaultPreset().id,
            bgmId = prefs.getString(KEY_BGM_ID, "across_morning_floor") ?: "across_morning_floor",
            scriptStyle = prefs.getString(KEY_STYLE, "gentle") ?: "gentle",
            targetDurationSeconds = prefs.getInt(KEY_DURATION, 150),
            topics = savedTopics.toSet() - "commute",
            customRequest = prefs.getString(KEY_CUSTOM_REQUEST, "") ?: "",
            locationCity = prefs.getString(KEY_LOCATION_CITY, "") ?: "",
            cityAware = prefs.getBoolean(KEY_CITY_AWARE, false),
            playbackHour = prefs.getInt(KEY_PLAYBACK_HOUR, 7),
            playbackMinute = prefs.getInt(KEY_PLAYBACK_MINUTE, 30),
            autoPlayEnabled = prefs.getBoolean(KEY_AUTO_PLAY_ENABLED, true),
            lastScheduledTriggerMillis = prefs.getLong(KEY_LAST_TRIGGER_MILLIS, 0L),
            lastPrepareTriggerMillis = prefs.getLong(KEY_LAST_PREPARE_TRIGGER_MILLIS, 0L),
            lastScheduleSuccess = prefs.getBoolean(KEY_LAST_SCHEDULE_SUCCESS, false),
            lastScheduleReason = prefs.getString(KEY_LAST_SCHEDULE_REASON, "") ?: "",
            updatedAtMillis = prefs.getLong(KEY_CONFIG_UPDATED_AT, 0L)
        )
    }

    /**
     * updatedAtMillis changes only when a user-chosen field differs from the stored one.
     * Scheduling bookkeeping such as autoPlayEnabled and the last trigger, success and reason
     * fields is left out, so writing schedule results alone does not make prepared audio look
     * stale in hasValidPreparedAudio.
     */
    fun saveConfig(config: MorningPrepConfig) {
        // The comparison is against the stored values after loadConfig's defaults and "commute"
        // filtering are applied.
        val oldConfig = loadConfig()
        val userConfigChanged = oldConfig.voiceId != config.voiceId ||
            oldConfig.bgmId != config.bgmId ||
            oldConfig.scriptStyle != config.scriptStyle ||
            oldConfig.targetDurationSeconds != config.targetDurationSeconds ||
            oldConfig.topics != config.topics ||
            oldConfig.customRequest != config.customRequest ||
            oldConfig.locationCity != config.locationCity ||
            oldConfig.cityAware != config.cityAware ||
            oldConfig.playbackHour != config.playbackHour ||
            oldConfig.playbackMinute != config.playbackMinute
        // All fields, including the user-settable ones, are written in one editor, so a reader
        // never sees half of a saved config.
        prefs.edit()
            .putString(KEY_VOICE_ID, config.voiceId)
            .putString(KEY_BGM_ID, config.bgmId)
            .putString(KEY_STYLE, config.scriptStyle)
            .putInt(KEY_DURATION, config.targetDurationSeconds)
            .putStringSet(KEY_TOPICS, config.topics - "commute")
            .putString(KEY_CUSTOM_REQUEST, config.customRequest)
            .putString(KEY_LOCATION_CITY, config.locationCity)
            .putBoolean(KEY_CITY_AWARE, config.cityAware)
            .putInt(KEY_PLAYBACK_HOUR, config.playbackHour)
            .putInt(KEY_PLAYBACK_MINUTE, config.playbackMinute)
            .putBoolean(KEY_AUTO_PLAY_ENABLED, config.autoPlayEnabled)
            .putLong(KEY_LAST_TRIGGER_MILLIS, config.lastScheduledTriggerMillis)
            .putLong(KEY_LAST_PREPARE_TRIGGER_MILLIS, config.lastPrepareTriggerMillis)
            .putBoolean(KEY_LAST_SCHEDULE_SUCCESS, config.lastScheduleSuccess)
            .putString(KEY_LAST_SCHEDULE_REASON, config.lastScheduleReason)
            .putLong(
                KEY_CONFIG_UPDATED_AT,
                if (userConfigChanged) System.currentTimeMillis() else oldConfig.updatedAtMillis
            )
            .apply()
    }

    /**
     * valueOf throws on an unknown or renamed enum name, and runCatching turns that into
     * NOT_PREPARED instead of crashing.
     */
    fun loadState(): MorningTalkState {
        val statusName = prefs.getString(KEY_TALK_STATUS, MorningTalkStatus.NOT_PREPARED.name).orEmpty()
        return MorningTalkState(
            status = runCatching { MorningTalkStatus.valueOf(statusName) }.getOrDefault(MorningTalkStatus.NOT_PREPARED),
            audioPath = prefs.getString(KEY_AUDIO_PATH, "").orEmpty(),
            scriptSummary = prefs.getString(KEY_SCRIPT_SUMMARY, "").orEmpty(),
            contextSummary = prefs.getString(KEY_CONTEXT_SUMMARY, "").orEmpty(),
            voiceId = prefs.getString(KEY_STATE_VOICE_ID, "").orEmpty(),
            scheduledTriggerMillis = prefs.getLong(KEY_STATE_SCHEDULED_TRIGGER, 0L),
            targetPlaybackMillis = prefs.getLong(KEY_STATE_TARGET_PLAYBACK, 0L),
            preparedAtMillis = prefs.getLong(KEY_PREPARED_AT, 0L),
            playedAtMillis = prefs.getLong(KEY_PLAYED_AT, 0L),
            error = prefs.getString(KEY_STATE_ERROR, "").orEmpty(),
            prepTriggeredManually = prefs.getBoolean(KEY_PREP_TRIGGERED_MANUALLY, false),
            snapshotJson = prefs.getString(KEY_SNAPSHOT, "") ?: ""
        )
    }

    /**
     * Every field is overwritten, so a caller that wants to change one field must start from
     * loadState().copy(...), as the mark methods do.
     */
    fun saveState(state: MorningTalkState) {
        prefs.edit()
            .putString(KEY_TALK_STATUS, state.status.name)
            .putString(KEY_AUDIO_PATH, state.audioPath)
            .putString(KEY_SCRIPT_SUMMARY, state.scriptSummary)
            .putString(KEY_CONTEXT_SUMMARY, state.contextSummary)
            .putString(KEY_STATE_VOICE_ID, state.voiceId)
            .putLong(KEY_STATE_SCHEDULED_TRIGGER, state.scheduledTriggerMillis)
            .putLong(KEY_STATE_TARGET_PLAYBACK, state.targetPlaybackMillis)
            .putLong(KEY_PREPARED_AT, state.preparedAtMillis)
            .putLong(KEY_PLAYED_AT, state.playedAtMillis)
            .putString(KEY_STATE_ERROR, state.error)
            .putBoolean(KEY_PREP_TRIGGERED_MANUALLY, state.prepTriggeredManually)
            .putString(KEY_SNAPSHOT, state.snapshotJson)
            .apply()
    }

    /**
     * An unknown stored status name falls back to IDLE in the same way as loadState.
     */
    fun loadGenerationJob(): GenerationJob {
        val statusName = prefs.getString(KEY_JOB_STATUS, GenerationJobStatus.IDLE.name).orEmpty()
        return GenerationJob(
            id = prefs.getString(KEY_JOB_ID, "") ?: "",
            status = runCatching { GenerationJobStatus.valueOf(statusName) }.getOrDefault(GenerationJobStatus.IDLE),
            progressLabel = prefs.getString(KEY_JOB_PROGRESS, "") ?: "",
            stage = prefs.getString(KEY_JOB_STAGE, "") ?: "",
            progressPercent = prefs.getInt(KEY_JOB_PROGRESS_PERCENT, 0),
            error = prefs.getString(KEY_JOB_ERROR, "") ?: "",
            createdAtMillis = prefs.getLong(KEY_JOB_CREATED_AT, 0L),
            finishedAtMillis = prefs.getLong(KEY_JOB_FINISHED_AT, 0L)
        )
    }

    fun saveGenerationJob(job: GenerationJob) {
        prefs.edit()
            .putString(KEY_JOB_ID, job.id)
            .putString(KEY_JOB_STATUS, job.status.name)
            .putString(KEY_JOB_PROGRESS, job.progressLabel)
            .putString(KEY_JOB_STAGE, job.stage)
            .putInt(KEY_JOB_PROGRESS_PERCENT, job.progressPercent)
            .putString(KEY_JOB_ERROR, job.error)
            .putLong(KEY_JOB_CREATED_AT, job.createdAtMillis)
            .putLong(KEY_JOB_FINISHED_AT, job.finishedAtMillis)
            .apply()
    }

    /**
     * The job is saved first and the talk state then switches to GENERATING. Existing audio is
     * kept only when it is playable for this exact target time; otherwise the audio path, context
     * summary, preparation time and snapshot are cleared. scriptSummary and playedAtMillis are
     * kept in both branches.
     */
    fun markGenerating(
        job: GenerationJob,
        voiceId: String,
        targetPlaybackMillis: Long
    ) {
        val oldState = loadState()
        // Example: the state is READY for target 1000 with a valid WAV file. A new target of 1000
        // keeps the audio, while a target of 2000 clears it.
        val keepPreparedAudio = hasPlayablePreparedAudioForTarget(
            state = oldState,
            targetPlaybackMillis = targetPlaybackMillis
        )
        saveGenerationJob(job)
        saveState(
            if (keepPreparedAudio) {
                oldState.copy(
                    status = MorningTalkStatus.GENERATING,
                    voiceId = voiceId,
                    targetPlaybackMillis = targetPlaybackMillis,
                    error = ""
                )
            } else {
                oldState.copy(
                    status = MorningTalkStatus.GENERATING,
                    audioPath = "",
                    contextSummary = "",
                    voiceId = voiceId,
                    targetPlaybackMillis = targetPlaybackMillis,
                    preparedAtMillis = 0L,
                    error = "",
                    snapshotJson = ""
                )
            }
        )
    }

    /**
     * Rewrites the whole state just to change the context summary, leaving status and audio as
     * they are.
     */
    fun updateContextSummary(contextSummary: String) {
        saveState(loadState().copy(contextSummary = contextSummary))
    }

    /**
     * Builds a new state instead of copying the old one, so fields not passed here, such as error
     * and playedAtMillis, take MorningTalkState's defaults. Only the scheduled trigger, the
     * manual-prep flag and possibly the snapshot carry over from the old state.
     */
    fun markReady(
        scriptSummary: String,
        contextSummary: String,
        voiceId: String,
        audioPath: String,
        targetPlaybackMillis: Long,
        snapshotJson: String = ""
    ) {
        val oldState = loadState()
        saveState(
            MorningTalkState(
                status = MorningTalkStatus.READY,
                audioPath = audioPath,
                scriptSummary = scriptSummary,
                contextSummary = contextSummary,
                voiceId = voiceId,
                scheduledTriggerMillis = oldState.scheduledTriggerMillis,
                targetPlaybackMillis = targetPlaybackMillis,
                preparedAtMillis = System.currentTimeMillis(),
                prepTriggeredManually = oldState.prepTriggeredManually,
                snapshotJson = if (snapshotJson.isNotBlank()) snapshotJson else oldState.snapshotJson
            )
        )
    }

    /**
     * With keepPreparedAudio set, only the status, trigger time and error change. Without it, all
     * prepared content and timestamps are wiped, so a new generation is needed before playback.
     */
    fun markScheduled(
        triggerTimeMillis: Long,
        prepareTriggerMillis: Long = 0L,
        keepPreparedAudio: Boolean = false
    ) {
        val oldState = loadState()
        saveState(if (keepPreparedAudio) {
            oldState.copy(
                status = MorningTalkStatus.SCHEDULED,
                scheduledTriggerMillis = triggerTimeMillis,
                error = ""
            )
        } else {
            oldState.copy(
                status = MorningTalkStatus.SCHEDULED,
                audioPath = "",
                scriptSummary = "",
                contextSummary = "",
                scheduledTriggerMillis = triggerTimeMillis,
                targetPlaybackMillis = 0L,
                preparedAtMillis = 0L,
                playedAtMillis = 0L,
                error = "",
                snapshotJson = ""
            )
        })
        // The job record is reset only when the audio was discarded, so a kept talk still shows
        // the job that produced it.
        if (!keepPreparedAudio) {
            saveGenerationJob(GenerationJob.idle())
        }
    }

    /**
     * Removing the schedule falls back to READY when the stored path, preparation time and WAV
     * file still point to usable audio. The target time is not checked here. Otherwise the talk
     * returns to NOT_PREPARED with every field cleared and the job set to idle.
     */
    fun clearScheduledState() {
        val oldState = loadState()
        if (oldState.audioPath.isNotBlank() && oldState.preparedAtMillis > 0L && hasPreparedAudio()) {
            saveState(
                oldState.copy(
                    status = MorningTalkStatus.READY,
                    scheduledTriggerMillis = 0L
                )
            )
        } else {
            saveState(
                oldState.copy(
                    status = MorningTalkStatus.NOT_PREPARED,
                    audioPath = "",
                    scriptSummary = "",
                    contextSummary = "",
                    scheduledTriggerMillis = 0L,
                    targetPlaybackMillis = 0L,
                    preparedAtMillis = 0L,
                    playedAtMillis = 0L,
                    error = "",
                    snapshotJson = ""
                )
            )
            saveGenerationJob(GenerationJob.idle())
        }
    }

    /**
     * Does nothing for a talk that was never prepared. Otherwise it keeps the audio and summaries
     * and only clears the trigger, so the same audio stays referenced after playback.
     */
    fun markPlayed(playedAtMillis: Long = System.currentTimeMillis()) {
        val oldState = loadState()
        if (oldState.status == MorningTalkStatus.NOT_PREPARED) return
        saveState(
            oldState.copy(
                status = MorningTalkStatus.PLAYED,
                scheduledTriggerMillis = 0L,
                playedAtMillis = playedAtMillis
            )
        )
    }

    /**
     * Unlike markPlayed, this runs from any status. It drops the prepared audio and snapshot and
     * stores a fixed error message, so the next run has to generate again.
     */
    fun markFallbackPlayed(playedAtMillis: Long = System.currentTimeMillis()) {
        val oldState = loadState()
        saveState(
            oldState.copy(
                status = MorningTalkStatus.PLAYED,
                audioPath = "",
                scheduledTriggerMillis = 0L,
                targetPlaybackMillis = 0L,
                preparedAtMillis = 0L,
                playedAtMillis = playedAtMillis,
                error = "播放了备用音频",
                snapshotJson = ""
            )
        )
        // The job is reset so that a stale generating or failed record is not shown next to the
        // played fallback.
        saveGenerationJob(GenerationJob.idle())
    }

    /**
     * Changes only the talk state; the stored job record is left as it is.
     */
    fun markFailed(
        error: String,
        preservePreparedAudioForTarget: Long = 0L
    ) {
        // With the default target of 0, hasPlayablePreparedAudioForTarget returns false, so
        // nothing is preserved and the state becomes FAILED.
        saveState(failureState(error, preservePreparedAudioForTarget))
    }

    /**
     * The state is saved before the FAILED job, and the job gets its finish time from the moment
     * of failure.
     */
    fun markFailedState(
        error: String,
        job: GenerationJob,
        preservePreparedAudioForTarget: Long = 0L
    ) {
        val failedJob = job.copy(
            status = GenerationJobStatus.FAILED,
            progressLabel = "生成失败",
            error = error,
            finishedAtMillis = System.currentTimeMillis()
        )
        saveState(failureState(error, preservePreparedAudioForTarget))
        saveGenerationJob(failedJob)
    }

    /**
     * Checks only the WAV file, not any state field, so it can be true even while the state is
     * NOT_PREPARED.
     */
    fun hasPreparedAudio(): Boolean {
        return AudioFileValidator.validatePlayableWavFile(audioFileManager.tomorrowMorningAudio).isValid
    }

    /**
     * True only when the state is READY, SCHEDULED or GENERATING, has a path and a preparation
     * time, targets exactly the same playback time, and the WAV file validates.
     */
    fun hasPlayablePreparedAudioForTarget(
        state: MorningTalkState,
        targetPlaybackMillis: Long
    ): Boolean {
        // A non-positive target means the caller asked for no preservation; 0 is the default
        // passed by markFailed.
        if (targetPlaybackMillis <= 0L) return false
        if (state.status != MorningTalkStatus.READY &&
            state.status != MorningTalkStatus.SCHEDULED &&
            state.status != MorningTalkStatus.GENERATING
        ) {
            return false
        }
        if (state.audioPath.isBlank() || state.preparedAtMillis <= 0L) return false
        if (state.targetPlaybackMillis != targetPlaybackMillis) return false
        return AudioFileValidator.validatePlayableWavFile(audioFileManager.tomorrowMorningAudio).isValid
    }

    /**
     * Stricter than hasPlayablePreparedAudioForTarget: GENERATING is not accepted, and the audio
     * must also still fit the current config, either by matching its snapshot or by timestamps
     * when there is no snapshot.
     */
    fun hasValidPreparedAudio(
        state: MorningTalkState,
        config: MorningPrepConfig,
        targetPlaybackMillis: Long
    ): Boolean {
        if (state.status != MorningTalkStatus.READY && state.status != MorningTalkStatus.SCHEDULED) {
            return false
        }
        // The file is validated before the cheaper field checks, so every call touches the file
        // system.
        if (!AudioFileValidator.validatePlayableWavFile(audioFileManager.tomorrowMorningAudio).isValid) {
            return false
        }
        if (state.audioPath.isBlank() || state.preparedAtMillis <= 0L) return false
        if (state.targetPlaybackMillis != targetPlaybackMillis) return false
        // A stored snapshot that matches the config's current snapshot accepts the audio whatever
        // the config timestamps are.
        if (state.snapshotJson.isNotBlank() && state.audioMatchesSnapshot(config.toSnapshot())) {
            return true
        }
        // Without a snapshot, timestamps decide: audio prepared at 1000 while the config was
        // changed at 2000 is stale. A config that was never changed (updatedAtMillis 0) passes
        // this check.
        if (state.snapshotJson.isBlank() && config.updatedAtMillis > 0L && state.preparedAtMillis < config.updatedAtMillis) {
            return false
        }
        // At this point a non-blank snapshot has already failed the match at the earlier check, so
        // this returns true only when there is no snapshot.
        return state.snapshotJson.isBlank() || state.audioMatchesSnapshot(config.toSnapshot())
    }

    /**
     * Shared by both markFailed variants. If the previous audio still fits the given target, the
     * talk goes back to SCHEDULED with that audio and the error. Otherwise it becomes FAILED and
     * loses its audio, target, preparation time and snapshot, while the summaries are kept.
     */
    private fun failureState(
        error: String,
        preservePreparedAudioForTarget: Long
    ): MorningTalkState {
        val oldState = loadState()
        return if (hasPlayablePreparedAudioForTarget(oldState, preservePreparedAudioForTarget)) {
            oldState.copy(
                status = MorningTalkStatus.SCHEDULED,
                error = error
            )
        } else {
            oldState.copy(
                status = MorningTalkStatus.FAILED,
                audioPath = "",
                targetPlaybackMillis = 0L,
                preparedAtMillis = 0L,
                error = error,
                snapshotJson = ""
            )
        }
    }

    /**
     * The snapshot is stored as JSON inside the talk state, and hasValidPreparedAudio later
     * compares it with config.toSnapshot().
     */
    fun saveSnapshot(snapshot: RoutineSnapshot) {
        saveState(loadState().copy(snapshotJson = RoutineSnapshot.toJson(snapshot)))
    }

    /**
     * Key strings are what is already on disk; renaming one, for example "tone" behind KEY_STYLE,
     * makes the existing saved value unreadable and brings back the default.
     */
    private companion object {
        const val KEY_VOICE_ID = "voice_id"
        const val KEY_BGM_ID = "bgm_id"
        const val KEY_STYLE = "tone"
        const val KEY_DURATION = "duration"
        const val KEY_TOPICS = "topics"
        const val KEY_CUSTOM_REQUEST = "custom_request"
        const val KEY_LOCATION_CITY = "location_city"
        const val KEY_CITY_AWARE = "city_aware"
        const val KEY_PLAYBACK_HOUR = "playback_hour"
        const val KEY_PLAYBACK_MINUTE = "playback_minute"
        const val KEY_AUTO_PLAY_ENABLED = "auto_play_enabled"
        const val KEY_LAST_TRIGGER_MILLIS = "last_trigger_millis"
        const val KEY_LAST_PREPARE_TRIGGER_MILLIS = "last_prepare_trigger_millis"
        const val KEY_LAST_SCHEDULE_SUCCESS = "last_schedule_success"
        const val KEY_LAST_SCHEDULE_REASON = "last_schedule_reason"
        const val KEY_CONFIG_UPDATED_AT = "config_updated_at"
        const val KEY_JOB_ID = "generation_job_id"
        const val KEY_JOB_STATUS = "generation_job_status"
        const val KEY_JOB_PROGRESS = "generation_job_progress"
        const val KEY_JOB_STAGE = "generation_job_stage"
        const val KEY_JOB_PROGRESS_PERCENT = "generation_job_progress_percent"
        const val KEY_JOB_ERROR = "generation_job_error"
        const val KEY_JOB_CREATED_AT = "generation_job_created_at"
        const val KEY_JOB_FINISHED_AT = "generation_job_finished_at"
        const val KEY_TALK_STATUS = "talk_status"
        const val KEY_AUDIO_PATH = "talk_audio_path"
        const val KEY_SCRIPT_SUMMARY = "talk_script_summary"
        const val KEY_CONTEXT_SUMMARY = "talk_context_summary"
        /**
         * The talk's voice is stored separately from the config's "voice_id", so it records the
         * voice used for the prepared audio even after the setting changes.
         */
        const val KEY_STATE_VOICE_ID = "talk_voice_id"
        const val KEY_STATE_SCHEDULED_TRIGGER = "talk_scheduled_trigger"
        const val KEY_STATE_TARGET_PLAYBACK = "talk_target_playback"
        const val KEY_SNAPSHOT = "routine_snapshot"
        const val KEY_PREPARED_AT = "talk_prepared_at"
        const val KEY_PLAYED_AT = "talk_played_at"
        const val KEY_STATE_ERROR = "talk_error"
        const val KEY_PREP_TRIGGERED_MANUALLY = "prep_triggered_manually"
    }
}

/*
 * Holds one immutable record of a run, grouping its schedule, preparation stage, generated script
 * and audio, playback outcome and optional user feedback as plain values.
 */
package cn.alravio.chenhua.generation

/**
 * Only runId, targetPlaybackMillis and createdAtMillis are required; every other field defaults to
 * zero, false, empty or null, so a record can start from those three and gain the rest through the
 * data class copy method.
 */
data class MorningRunRecord(
    val runId: String,
    val targetPlaybackMillis: Long,
    val createdAtMillis: Long,
    val appVersionName: String = "",
    val appVersionCode: Long = 0,
    val scheduleStatus: String = "",
    val scheduleReason: String = "",
    val scheduleSource: String = "",
    val prepareTriggerMillis: Long = 0,
    val triggerMillis: Long = 0,
    val prepStage: String = "",
    val prepStartedAtMillis: Long = 0,
    val prepEndedAtMillis: Long = 0,
    val generationSuccess: Boolean = false,
    val errorMessage: String = "",
    val voiceId: String = "",
    val topics: List<String> = emptyList(),
    val tone: String = "",
    val durationSeconds: Int = 0,
    val audioPath: String = "",
    val audioFileBytes: Long = 0,
    val scriptTitle: String = "",
    val scriptText: String = "",
    val contextSummary: String = "",
    val phaseTrace: List<String> = emptyList(),
    val superseded: Boolean = false,
    val isTestPlayback: Boolean = false,
    val playedPreparedAudio: Boolean = false,
    val playedFallback: Boolean = false,
    val playbackStartedAtMillis: Long = 0,
    val playbackEndedAtMillis: Long = 0,
    val userFeedback: UserFeedback? = null,
)

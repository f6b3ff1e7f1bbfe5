package cn.alravio.chenhua.data.session

/**
 * Snapshot of the dream-session lifecycle: what the session is about, its
 * current [status], and the diagnostics gathered while preparing it.
 */
data class DreamSessionState(
    // ── What this session is about ────────────────────────────────
    val sessionId: String,
    val createdAtMillis: Long,
    val targetPlaybackMillis: Long,
    val status: DreamSessionStatus,
    val configJson: String = "",             // serialised session config
    val audioPath: String = "",              // file path of the generated audio
    val error: String = "",                  // last error message (empty when clean)

    // ── UI display cache ──────────────────────────────────────────

    /** Voice id of the TTS voice used for this session's audio. */
    val voiceId: String = "",

    /** Id of the BGM plugin. */
    val bgmId: String = "",

    /** Id of the script profile used for this session. */
    val scriptProfileId: String = "",

    // ── Timing and parsing ───────────────────────────────────────
    val preparedAtMillis: Long = 0L,
    val playbackStartedAtMillis: Long = 0L,
    val playbackEndedAtMillis: Long = 0L,
    val parseMethod: String = "",

    // ── Prep diagnostics ─────────────────────────────────────────

    /** Which LLM provider produced (or failed to produce) the script. */
    val provider: String = "",

    /** Readable summary of the context given to the prompt builder. */
    val contextSummary: String = "",

    // ── PromptSpec fingerprint ───────────────────────────────────
    val promptSpecVersion: String = "",
    val promptSpecHash: String = "",
    val contextHash: String = "",
    val renderedPromptHash: String = "",
    val renderer: String = "",

    // ── 准备耗时 ─────────────────────────────────────────────────
    val prepStartedAtMillis: Long = 0L,
    val prepEndedAtMillis: Long = 0L,
    /** 最后一个完成的准备阶段。 */
    val prepStage: String = "",

    // ── 失败归因 ─────────────────────────────────────────────────
    val failurePhase: String = "",
    /** 人类可读的失败理由。 */
    val providerError: String = "",

    // ── 脚本作业 ─────────────────────────────────────────────────
    /** Async script job id; empty if no job ran. */
    val scriptJobId: String = "",
    /** Async script job type; empty if no job ran. */
    val scriptJobType: String = "",
    /** Epoch-ms timestamp when the async job was submitted; 0 if none. */
    val scriptJobSubmittedAtMillis: Long = 0L,

    // ── 生成产物小结 ─────────────────────────────────────────────
    val audioFileBytes: Long = 0L,
    val scriptTitle: String = "",
    val scriptText: String = "",
    val dreamIntentionName: String = "",
    val dreamIntentionDescription: String = "",
)

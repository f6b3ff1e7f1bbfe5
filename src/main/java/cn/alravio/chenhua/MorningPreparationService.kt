/*
 * Runs one background preparation of the spoken morning audio inside a foreground service, on a
 * single worker thread, while holding a wake lock and a Wi-Fi lock. Each start first works out the
 * effective config, target time and run id, and ends early when valid audio already exists.
 * Otherwise it submits a cloud morning-package job, or reuses one already submitted, and fetches
 * it once. It then mixes the returned speech parts into a WAV and records the outcome in
 * MorningTalkRepository, MorningGenerationJobStore and MorningRunLogStore. A heartbeat thread and
 * a timeout watchdog run beside the worker, and they share preparationAborted and terminalRecorded
 * to decide which of them reports the terminal outcome. A cloud job that is still pending ends the
 * run with a recovery alarm rather than a failure, and a recovery start that arrives mid-run is
 * queued and reissued after the run ends.
 */
package cn.alravio.chenhua

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import android.util.Log
import androidx.core.app.NotificationCompat
import cn.alravio.chenhua.catalog.VoiceCatalog
import cn.alravio.chenhua.catalog.VoicePreset
import cn.alravio.chenhua.generation.AudioFileValidator
import cn.alravio.chenhua.generation.CloudContentProvider
import cn.alravio.chenhua.generation.CloudGatewayStore
import cn.alravio.chenhua.generation.CloudMorningPackageResult
import cn.alravio.chenhua.generation.CloudScriptJobHandoff
import cn.alravio.chenhua.generation.CloudScriptJobPendingException
import cn.alravio.chenhua.generation.ForegroundNetworkGate
import cn.alravio.chenhua.generation.GenerationDeadline
import cn.alravio.chenhua.generation.GenerationJob
import cn.alravio.chenhua.generation.GenerationJobStatus
import cn.alravio.chenhua.generation.GenerationStage
import cn.alravio.chenhua.generation.GenerationTrace
import cn.alravio.chenhua.generation.JsonHttpClient
import cn.alravio.chenhua.generation.MorningGenerationJob
import cn.alravio.chenhua.generation.MorningGenerationJobStore
import cn.alravio.chenhua.generation.MorningRunLogStore
import cn.alravio.chenhua.generation.MorningRunRecord
import cn.alravio.chenhua.generation.MorningTalkGenerationResult
import cn.alravio.chenhua.generation.MorningTalkRepository
import cn.alravio.chenhua.generation.MorningTalkState
import cn.alravio.chenhua.generation.MorningTalkStatus
import cn.alravio.chenhua.generation.PreparationTimeoutException
import cn.alravio.chenhua.generation.ReviewAudioArchiveManager
import cn.alravio.chenhua.generation.ScriptAudioRenderer
import cn.alravio.chenhua.generation.VoicePartSynthesizer
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

/**
 * Started-only service, since onBind returns null. Every start is answered with START_NOT_STICKY,
 * so the platform does not recreate it after the process dies, and further runs depend on a new
 * start request.
 */
class MorningPreparationService : Service() {
    /**
     * Everything a recovery start carried in its intent, kept so that start can be replayed as a
     * new intent once the current run has ended. The manual flag is not kept, and the replay
     * always sets the recovery flag.
     */
    private data class MorningRecoveryRestart(
        val targetPlaybackMillis: Long,
        val runId: String,
        val configSnapshotJson: String,
        val submittedScriptJobId: String,
        val submittedScriptJobType: String,
        val submittedScriptJobAt: Long
    )

    /**
     * Single-thread executor, so runs execute one at a time in submission order. The running flag
     * already keeps a second run from being queued behind the first.
     */
    private lateinit var executor: ExecutorService
    /**
     * True from the moment a start claims a run until that run's finally block clears it.
     * compareAndSet on this flag is what marks later starts as duplicates.
     */
    private val running = AtomicBoolean(false)
    /**
     * Set while a run is active or a recovery duplicate re-acquired it. It is reset to null on
     * release, so the next acquire builds a fresh lock.
     */
    private var wakeLock: android.os.PowerManager.WakeLock? = null
    private var wifiLock: android.net.wifi.WifiManager.WifiLock? = null
    /**
     * Holds at most one queued recovery restart. A second recovery duplicate during the same run
     * overwrites the first, so only the latest intent's extras are replayed.
     */
    private val pendingRecoveryRestart = AtomicReference<MorningRecoveryRestart?>(null)
    /** The last start id dropped as a duplicate; the run's stopSelf covers it too. */
    @Volatile
    private var droppedStartId = 0

    override fun onCreate() {
        super.onCreate()
        executor = Executors.newSingleThreadExecutor()
        // The channel must exist before startForeground posts the ongoing notification on Android
        // 8+. onCreate always runs before the first onStartCommand.
        createNotificationChannel()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A null intent or a missing extra falls back to 0 or blank. runPreparation then treats a
        // 0 target as "derive from the config" and a blank runId as "create a new one".
        val targetPlaybackMillis = intent?.getLongExtra(EXTRA_TARGET_PLAYBACK_TIME, 0L) ?: 0L
        val runIdFromIntent = intent?.getStringExtra(EXTRA_RUN_ID).orEmpty()
        // This key is a literal, not a companion constant. restartAfterRecoveryCancellation writes
        // the same literal, so the two must change together.
        val configSnapshotJson = intent?.getStringExtra("configSnapshotJson").orEmpty()
        val submittedScriptJobId = intent?.getStringExtra(EXTRA_SCRIPT_JOB_ID).orEmpty()
        val submittedScriptJobType = intent?.getStringExtra(EXTRA_SCRIPT_JOB_TYPE).orEmpty()
        val submittedScriptJobAt = intent?.getLongExtra(EXTRA_SCRIPT_JOB_SUBMITTED_AT, 0L) ?: 0L
        val isRecoveryStart = intent?.getBooleanExtra(EXTRA_RECOVERY_START, false) ?: false
        val isManualStart = intent?.getBooleanExtra(EXTRA_MANUAL_START, false) ?: false
        // Called before the duplicate check, so every start enters the foreground promptly,
        // including one that is then dropped. The platform requires this after
        // startForegroundService. A duplicate start also replaces the ongoing notification text
        // with its own target time.
        startPreparationForeground(targetPlaybackMillis)

        // compareAndSet admits exactly one caller while no run is active; every other start takes
        // the duplicate branch.
        if (!running.compareAndSet(false, true)) {
            Log.w(TAG, "MorningPreparationService already running, ignoring duplicate start runId=$runIdFromIntent recovery=$isRecoveryStart")
            droppedStartId = startId
            // Only recovery duplicates are acted on. An ordinary duplicate start is dropped, apart
            // from recording its start id for the final stopSelf.
            if (isRecoveryStart) {
                pendingRecoveryRestart.set(
                    MorningRecoveryRestart(
                        targetPlaybackMillis = targetPlaybackMillis,
                        runId = runIdFromIntent,
                        configSnapshotJson = configSnapshotJson,
                        submittedScriptJobId = submittedScriptJobId,
                        submittedScriptJobType = submittedScriptJobType,
                        submittedScriptJobAt = submittedScriptJobAt
                    )
                )
                // Both acquire methods return early when their lock is still held, so these calls
                // change nothing while the active run keeps its locks. They matter only if a lock
                // lapsed.
                acquirePreparationWakeLock()
                acquirePreparationWifiLock()
                // Asks JsonHttpClient to cancel calls in flight, under a reason tag that carries
                // the run id, so the current run can stop waiting on the network. That run's
                // finally block then replays the queued request.
                JsonHttpClient.cancelActiveCalls("morning_recovery_duplicate:$runIdFromIntent", 0L)
            }
            return START_NOT_STICKY
        }

        // Locks are taken on the main thread before the run is handed to the executor. They are
        // released only in that run's finally block, or in onDestroy.
        acquirePreparationWakeLock()
        acquirePreparationWifiLock()
        executor.execute {
            try {
                runPreparation(
                    requestedTargetPlaybackMillis = targetPlaybackMillis,
                    runId = runIdFromIntent,
                    configSnapshotJson = configSnapshotJson,
                    submittedScriptJobId = submittedScriptJobId,
                    submittedScriptJobType = submittedScriptJobType,
                    submittedScriptJobAtMillis = submittedScriptJobAt,
                    isRecoveryStart = isRecoveryStart,
                    isManualStart = isManualStart
                )
            } finally {
                // The queued restart is taken after the running flag is cleared, so a recovery
                // start arriving before that is queued and taken here, and one arriving after it
                // begins its own run. The restart is issued only after the flag is cleared, so the
                // new start is not treated as a duplicate.
                running.set(false)
                val queued = pendingRecoveryRestart.getAndSet(null)
                releasePreparationWakeLock()
                releasePreparationWifiLock()
                // STOP_FOREGROUND_REMOVE also clears the ongoing notification. The result
                // notification posted under a different id stays visible.
                stopForeground(STOP_FOREGROUND_REMOVE)
                if (queued != null) {
                    restartAfterRecoveryCancellation(queued)
                }
                // The platform ignores stopSelf(startId) once a newer start request has been
                // delivered. A restart issued just above, or any later start, therefore keeps the
                // service alive; a duplicate start dropped during this run does not.
                stopSelf(maxOf(startId, droppedStartId))
            }
        }
        // Not sticky, so if the process dies mid-run the service is not restarted with a null
        // intent. Rescheduling is left to the recovery alarm that runPreparation arms.
        return START_NOT_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onDestroy() {
        releasePreparationWakeLock()
        releasePreparationWifiLock()
        if (::executor.isInitialized) {
            // shutdownNow interrupts the worker thread if a run is still in progress. An interrupt
            // that surfaces as an Exception goes through runPreparation's generic failure path,
            // and its finally block still stops the helper threads.
            executor.shutdownNow()
        }
        super.onDestroy()
    }

    /**
     * Performs one preparation run end to end on the worker thread. The order of steps matters:
     * run record and phases first, then the skip check, then the generation job and recovery
     * alarm, then the helper threads, and only then network work. Every exit after the heartbeat
     * thread starts passes through the finally block that stops both helper threads and releases
     * the network gate.
     */
    private fun runPreparation(
        requestedTargetPlaybackMillis: Long,
        runId: String,
        configSnapshotJson: String = "",
        submittedScriptJobId: String = "",
        submittedScriptJobType: String = "",
        submittedScriptJobAtMillis: Long = 0L,
        isRecoveryStart: Boolean = false,
        isManualStart: Boolean = false
    ) {
        val repository = MorningTalkRepository(applicationContext)
        val currentState = repository.loadState()
        // Manual and recovery starts leave the manual flag untouched; only a plain scheduled start
        // clears it.
        if (currentState.prepTriggeredManually && !isManualStart && !isRecoveryStart) {
            // 自动调度触发时清除手动标记
            repository.saveState(currentState.copy(prepTriggeredManually = false))
        }
        val config = repository.loadConfig()
        val scheduleSnapshot = if (runId.isNotBlank()) {
            MorningGenerationJobStore(applicationContext).load(runId)?.configSnapshot
        } else {
            null
        }
        // Config precedence: first the snapshot carried in the intent, then the snapshot stored
        // with this run's generation job, then the live config. A replayed run therefore keeps the
        // settings captured in its snapshot even if the live config has changed since.
        val effectiveConfig = RoutineSnapshot.fromJson(configSnapshotJson)?.toMorningPrepConfig()
            ?: RoutineSnapshot.fromJson(scheduleSnapshot ?: "")?.toMorningPrepConfig() ?: config
        val logStore = MorningRunLogStore(applicationContext)
        // A positive requested target wins. A 0 target, meaning no extra was given, becomes the
        // next occurrence of the configured hour and minute, as computed by SimpleClock.
        val targetPlaybackMillis = requestedTargetPlaybackMillis.takeIf { it > 0L }
            ?: SimpleClock.nextPlaybackTimeMillis(
                effectiveConfig.playbackHour,
                effectiveConfig.playbackMinute
            )
        // A blank runId gets a fresh id from the log store, and every later lookup and write in
        // this run uses that id.
        val effectiveRunId = runId.ifBlank { logStore.newRunId() }
        // Reuses the logged record when this run id already has one, keeping its fields. Otherwise
        // it builds a new record from the effective config.
        val runRecord = logStore.findByRunId(effectiveRunId) ?: MorningRunRecord(
            runId = effectiveRunId,
            targetPlaybackMillis = targetPlaybackMillis,
            createdAtMillis = System.currentTimeMillis(),
            topics = effectiveConfig.topics.toList(),
            tone = effectiveConfig.scriptStyle,
            durationSeconds = effectiveConfig.targetDurationSeconds
        )
        val startedAt = System.currentTimeMillis()
        val startRun = runRecord.copy(
            prepStartedAtMillis = startedAt
        )
        logStore.upsert(startRun)
        // lateMs is clamped at 0. A start at 07:02 for a 07:00 target logs lateMs=120000, while a
        // start ahead of the target logs 0.
        logStore.appendPhase(
            runId = effectiveRunId,
            phase = "service_start",
            detail = "target=${formatShortTime(targetPlaybackMillis)} lateMs=${(startedAt - targetPlaybackMillis).coerceAtLeast(0L)} recovery=$isRecoveryStart"
        )
        // Lets the log store mark other runs for this same target as superseded, passing this
        // run's id as the one to keep.
        logStore.markSupersededForTarget(targetPlaybackMillis, effectiveRunId)

        // Skip PREPARE if a valid prepared audio already exists.
        val preCheckState = repository.loadState()
        val canSkipPrepare = repository.hasValidPreparedAudio(
            state = preCheckState,
            config = config,
            targetPlaybackMillis = targetPlaybackMillis
        )
        Log.d(TAG, "PREPARE validity check: canSkip=$canSkipPrepare status=${preCheckState.status} stateTarget=${preCheckState.targetPlaybackMillis} expectedTarget=$targetPlaybackMillis preparedAt=${preCheckState.preparedAtMillis} configUpdated=${config.updatedAtMillis}")
        // The skip path returns before the generation job, recovery alarm, heartbeat and watchdog
        // are set up, so it leaves no helper threads behind. Its record gets equal start and end
        // times.
        if (canSkipPrepare) {
            Log.d(TAG, "Already has valid prepared audio for target=$targetPlaybackMillis, skipping PREPARE")
            // For a plain scheduled start the mark was cleared above, and the reloaded state shows
            // false. This branch therefore runs only for a manual start, or for a recovery start
            // whose state still carries the mark.
            if (isManualStart || preCheckState.prepTriggeredManually) {
                repository.saveState(preCheckState.copy(prepTriggeredManually = true))
                sendBroadcast(Intent(ACTION_STATE_CHANGED))
            }
            logStore.appendPhase(
                runId = effectiveRunId,
                phase = "skip",
                detail = "valid audio target=$targetPlaybackMillis preparedAt=${preCheckState.preparedAtMillis}"
            )
            // The record is re-read so that fields written by appendPhase are kept; startRun is
            // only the fallback.
            logStore.upsert((logStore.findByRunId(effectiveRunId) ?: startRun).copy(
                prepStartedAtMillis = startedAt,
                prepEndedAtMillis = startedAt
            ))
            return
        }

        Log.d(TAG, "No valid prepared audio, generating for target=$targetPlaybackMillis")
        logStore.appendPhase(
            runId = effectiveRunId,
            phase = "no_valid_audio",
            detail = "status=${preCheckState.status} preparedAt=${preCheckState.preparedAtMillis} configUpdated=${config.updatedAtMillis} stateTarget=${preCheckState.targetPlaybackMillis} expectedTarget=$targetPlaybackMillis"
        )

        val generationJobStore = MorningGenerationJobStore(applicationContext)
        // A new job starts at attempt 0, with the effective config frozen as its snapshot. An
        // existing job keeps its snapshot and its attempt count.
        val existingGenerationJob = generationJobStore.load(effectiveRunId) ?: MorningGenerationJob(
            runId = effectiveRunId,
            targetPlaybackMillis = targetPlaybackMillis,
            configSnapshot = RoutineSnapshot.toJson(effectiveConfig.toSnapshot()),
            stage = GenerationStage.SCHEDULED,
            heartbeatAtMillis = System.currentTimeMillis(),
            attempt = 0
        )
        // The stage is reset to SCHEDULED on every start. Script job fields from the intent
        // override the stored ones only when they are non-blank or positive, so a recovery start
        // without them still finds the job submitted by an earlier run.
        var generationJob = existingGenerationJob.copy(
            stage = GenerationStage.SCHEDULED,
            heartbeatAtMillis = System.currentTimeMillis(),
            scriptJobId = submittedScriptJobId.ifBlank { existingGenerationJob.scriptJobId },
            scriptJobType = submittedScriptJobType.ifBlank { existingGenerationJob.scriptJobType },
            scriptJobSubmittedAtMillis = submittedScriptJobAtMillis.takeIf { it > 0L } ?: existingGenerationJob.scriptJobSubmittedAtMillis
        )
        // Persisted before any network work, so the heartbeat thread, the watchdog's timeout
        // message and later starts with the same run id all read this job.
        generationJobStore.upsert(generationJob)
        generationJobStore.markSupersededForTarget(targetPlaybackMillis, effectiveRunId)
        // Armed before generation begins. Success, the late result and markTerminalFailureOnce
        // each cancel it, while a pending cloud job re-arms it. It therefore stays set when the
        // run reaches no terminal outcome, including when the process dies.
        SimpleClock(applicationContext).scheduleRecoveryAlarm(effectiveRunId, targetPlaybackMillis)

        // Heartbeat every 10 seconds while the job is still active
        val heartbeatRunning = AtomicBoolean(true)
        // Set first thing in markTerminalFailureOnce. The worker checks it after fetching, and it
        // is also handed to PreparationTrace and PreparationDeadline.
        val preparationAborted = AtomicBoolean(false)
        // Claimed with compareAndSet by the success path, the late-result path or
        // markTerminalFailureOnce, whichever reaches it first.
        val terminalRecorded = AtomicBoolean(false)
        val networkGate = ForegroundNetworkGate(applicationContext, "morning_preparation")
        val totalTimeoutAt = startedAt + PREPARATION_TOTAL_TIMEOUT_MS
        // Starts as the logged voice and is replaced by the resolved preset id. The watchdog reads
        // it through a lambda, and because Kotlin captures a local var by reference, it sees the
        // updated value.
        var activeVoiceId = runRecord.voiceId
        var timeoutWatchdog: Thread? = null
        // Sleeps first, so the first heartbeat is written one interval after the start. The loop
        // ends by itself once the stored job is gone or reaches READY, FAILED or SUPERSEDED;
        // otherwise the finally block interrupts it. It is not a daemon thread.
        val heartbeatThread = Thread({
            while (heartbeatRunning.get()) {
                try {
                    Thread.sleep(MorningGenerationJobStore.JOB_HEARTBEAT_INTERVAL_MS)
                } catch (e: InterruptedException) {
                    break
                }
                if (!heartbeatRunning.get()) break
                val current = generationJobStore.load(effectiveRunId)
                if (current == null || current.stage == GenerationStage.READY || current.stage == GenerationStage.FAILED || current.stage == GenerationStage.SUPERSEDED) {
                    heartbeatRunning.set(false)
                    break
                }
                generationJobStore.updateHeartbeat(effectiveRunId)
            }
        }, "ChenhuaHeartbeat").also { it.start() }

        try {
            // A blank voice id in the config falls back to the id of the catalog's default preset.
            val preset = VoiceCatalog.find(effectiveConfig.voiceId.ifBlank { VoiceCatalog.defaultPreset().id })
            activeVoiceId = preset.id
            Log.d(TAG, "PREPARE fired: background preparation started for target=$targetPlaybackMillis, runId=$effectiveRunId recovery=$isRecoveryStart")
            logStore.appendPhase(
                runId = effectiveRunId,
                phase = "generator_start",
                detail = "voice=${preset.id}"
            )
            // Started inside the try, so the finally block always interrupts it. An interrupt
            // before the deadline makes it return without recording anything.
            timeoutWatchdog = startPreparationTimeoutWatchdog(
                deadlineAtMillis = totalTimeoutAt,
                runId = effectiveRunId,
                targetPlaybackMillis = targetPlaybackMillis,
                config = effectiveConfig,
                repository = repository,
                generationJobStore = generationJobStore,
                logStore = logStore,
                startRun = startRun,
                startedAtMillis = startedAt,
                preparationAborted = preparationAborted,
                terminalRecorded = terminalRecorded,
                heartbeatRunning = heartbeatRunning,
                getActiveVoiceId = { activeVoiceId }
            )

            val trace = PreparationTrace(generationJobStore, effectiveRunId, logStore, targetPlaybackMillis, preparationAborted)
            val progressHandler = PreparationProgressLambda(generationJobStore, effectiveRunId, logStore, startRun, this)
            // Anchored at totalTimeoutAt, the same instant the watchdog sleeps until, so deadline
            // checks inside generation and the watchdog expire together.
            val deadline = GenerationDeadline.until(
                totalTimeoutAt,
                PREPARATION_TOTAL_TIMEOUT_MS,
                PreparationDeadline(preparationAborted)
            )
            // Submits only when no script job is known, or when the known job has another type;
            // otherwise the run goes straight to fetching. For example, a recovery start carrying
            // a non-blank id of type morning_package skips submission.
            generationJob = if (generationJob.scriptJobId.isBlank() || generationJob.scriptJobType != SCRIPT_JOB_TYPE_MORNING_PACKAGE) {
                submitMorningPackageForPreparation(
                    repository = repository,
                    config = effectiveConfig,
                    voicePreset = preset,
                    targetPlaybackMillis = targetPlaybackMillis,
                    generationJobStore = generationJobStore,
                    generationJob = generationJob,
                    trace = trace,
                    deadline = deadline,
                    onProgress = progressHandler,
                    beforeNetworkRequest = PreparationSubmitNetworkLambda(networkGate)
                )
            } else {
                generationJob
            }
            // singlePoll is passed as true, and the CloudScriptJobPendingException branch below
            // handles a package that is not finished yet.
            val result = prepareSubmittedMorningPackage(
                repository = repository,
                config = effectiveConfig,
                voicePreset = preset,
                targetPlaybackMillis = targetPlaybackMillis,
                submittedJobId = generationJob.scriptJobId,
                trace = trace,
                deadline = deadline,
                onProgress = progressHandler,
                singlePoll = true,
                beforeNetworkRequest = PreparationFetchNetworkLambda(networkGate)
            )
            // The watchdog may have failed the run while the fetch was in flight. Throwing here
            // routes into the generic catch, where markTerminalFailureOnce finds the flags already
            // set and keeps the earlier error.
            if (preparationAborted.get()) {
                throw PreparationTimeoutException("prepare_timeout: preparation already marked failed")
            }
            Log.d(TAG, "Background preparation completed for target=$targetPlaybackMillis")
            logStore.appendPhase(
                runId = effectiveRunId,
                phase = "generator_done",
                detail = "elapsedMs=${System.currentTimeMillis() - startedAt}"
            )
            val state = repository.loadState()
            val audioFile = repository.audioFileManager.tomorrowMorningAudio
            val now = System.currentTimeMillis()
            // Audio that finished after its playback time is discarded. The file is deleted, and
            // the state is set to FAILED with no path, no target and no prepared time.
            if (now > targetPlaybackMillis) {
                // The result of the claim is ignored, so this branch records its outcome either
                // way. A watchdog that fires afterwards sees the flag and returns.
                terminalRecorded.compareAndSet(false, true)
                if (audioFile.exists()) {
                    audioFile.delete()
                }
                repository.saveState(
                    state.copy(
                        status = MorningTalkStatus.FAILED,
                        audioPath = "",
                        targetPlaybackMillis = 0L,
                        preparedAtMillis = 0L,
                        error = "本次准备晚于播放时间",
                        contextSummary = ""
                    )
                )
                logStore.appendPhase(runId = effectiveRunId, phase = "late_result", detail = "generation finished after playback")
                logStore.upsert((logStore.findByRunId(effectiveRunId) ?: startRun).copy(
                    scheduleReason = "本次准备晚于播放时间",
                    prepStartedAtMillis = startedAt,
                    prepEndedAtMillis = now,
                    generationSuccess = false,
                    errorMessage = "本次准备晚于播放时间",
                    voiceId = preset.id,
                    topics = effectiveConfig.topics.toList(),
                    tone = effectiveConfig.scriptStyle,
                    durationSeconds = effectiveConfig.targetDurationSeconds,
                    audioPath = "",
                    audioFileBytes = 0L
                ))
                // The next run is scheduled only when auto-play is enabled, and just the class
                // name of the result is logged.
                if (effectiveConfig.autoPlayEnabled) {
                    val nextResult = MorningAutoScheduler.scheduleNext(
                        context = applicationContext,
                        sourceRunId = effectiveRunId,
                        reason = "prepare_late_result"
                    )
                    Log.d(TAG, "Next schedule refreshed after late preparation: ${nextResult::class.simpleName}")
                }
                notifyPreparationResult(
                    title = "晨话准备超时",
                    text = "本次晨话未赶上播放时间，已安排下一次",
                    highPriority = true
                )
                sendBroadcast(Intent(ACTION_STATE_CHANGED))
                heartbeatRunning.set(false)
                generationJobStore.markFailed(effectiveRunId, "本次准备晚于播放时间")
                SimpleClock(applicationContext).cancelRecoveryAlarm(effectiveRunId)
                return
            }
            // This fails only when the watchdog, or another failure path, recorded first. The
            // thrown timeout then goes through the generic catch, which keeps the error message
            // already logged.
            if (!terminalRecorded.compareAndSet(false, true)) {
                throw PreparationTimeoutException("prepare_timeout: preparation already marked failed")
            }
            val reviewArchiveManager = ReviewAudioArchiveManager(applicationContext)
            // Archives the prepared audio under this run id. A null result is logged as
            // review_archive_skipped, and the run still counts as a success with an empty archive
            // path.
            val reviewAudio = reviewArchiveManager.archiveMorningAudio(
                runId = effectiveRunId,
                source = audioFile
            )
            if (reviewAudio != null) {
                logStore.appendPhase(runId = effectiveRunId, phase = "review_archive", detail = "audioBytes=${reviewAudio.length()}")
            } else {
                logStore.appendPhase(runId = effectiveRunId, phase = "review_archive_skipped", detail = "audio unavailable")
            }
            if (effectiveConfig.autoPlayEnabled) {
                val nextResult = MorningAutoScheduler.scheduleNext(
                    context = applicationContext,
                    sourceRunId = effectiveRunId,
                    reason = "prepare_success"
                )
                Log.d(TAG, "Playback schedule refreshed after preparation: ${nextResult::class.simpleName}")
            }
            // State is reloaded here so the record and the job carry the context summary and audio
            // path that markReady wrote.
            val preparedState = repository.loadState()
            val preparedAudio = repository.audioFileManager.tomorrowMorningAudio
            logStore.appendPhase(runId = effectiveRunId, phase = "success", detail = "audioBytes=${preparedAudio.length()}")
            // 从 RunLogStore 获取调度原因
            val latestRun = logStore.findByRunId(effectiveRunId) ?: startRun
            // The record's audioPath is the archived review file. The generation job below stores
            // the repository's audio path instead.
            logStore.upsert(latestRun.copy(
                prepStartedAtMillis = startedAt,
                prepEndedAtMillis = now,
                generationSuccess = true,
                voiceId = preset.id,
                topics = effectiveConfig.topics.toList(),
                tone = effectiveConfig.scriptStyle,
                durationSeconds = effectiveConfig.targetDurationSeconds,
                audioPath = reviewAudio?.absolutePath.orEmpty(),
                audioFileBytes = reviewAudio?.length() ?: 0L,
                scriptTitle = result.script.title,
                scriptText = result.script.fullText,
                contextSummary = preparedState.contextSummary
            ))
            // pruneMorning receives every logged run, including the record just written for this
            // run.
            reviewArchiveManager.pruneMorning(logStore.loadAll())
            // Setting READY also ends the heartbeat loop at its next check, even before
            // heartbeatRunning is cleared.
            generationJobStore.upsert(
                generationJob.copy(
                    stage = GenerationStage.READY,
                    heartbeatAtMillis = System.currentTimeMillis(),
                    contextSummary = preparedState.contextSummary,
                    outputAudioPath = preparedState.audioPath
                )
            )
            SimpleClock(applicationContext).cancelRecoveryAlarm(effectiveRunId)
            heartbeatRunning.set(false)
            notifyPreparationResult(
                title = "晨话准备完成",
                text = "已准备 ${formatShortTime(targetPlaybackMillis)} 播放的晨话",
                highPriority = false
            )
            sendBroadcast(Intent(ACTION_STATE_CHANGED))
        } catch (error: CloudScriptJobPendingException) {
            val pendingError = error.message ?: "cloud_script_job_pending"
            logStore.appendPhase(runId = effectiveRunId, phase = "package_pending", detail = pendingError)
            // The pending job's update time is backdated by 35001 ms
            val backdatedUpdatedAt = System.currentTimeMillis() - 35_001L
            // Only heartbeatAtMillis is backdated; operationUpdatedAtMillis keeps the real current
            // time.
            generationJobStore.upsert(
                (generationJobStore.load(effectiveRunId) ?: generationJob).copy(
                    stage = GenerationStage.SCRIPT,
                    heartbeatAtMillis = backdatedUpdatedAt,
                    operationName = "morning_package_job_poll",
                    operationUpdatedAtMillis = System.currentTimeMillis(),
                    lastError = pendingError
                )
            )
            repository.saveGenerationJob(
                repository.loadGenerationJob().copy(
                    status = GenerationJobStatus.RUNNING,
                    progressLabel = "云端准备中",
                    stage = "SCRIPTING",
                    progressPercent = 50,
                    error = ""
                )
            )
            SimpleClock(applicationContext).scheduleRecoveryAlarm(effectiveRunId, targetPlaybackMillis)
            sendBroadcast(Intent(ACTION_STATE_CHANGED))
            Log.d(TAG, "Morning package pending, scheduled next fetch runId=$effectiveRunId jobId=${error.jobId} state=${error.state}")
        } catch (error: OutOfMemoryError) {
            val message = "音频生成内存不足: ${error.message ?: "OutOfMemoryError"}"
            markTerminalFailureOnce(
                preparationAborted = preparationAborted,
                terminalRecorded = terminalRecorded,
                logStore = logStore,
                runId = effectiveRunId,
                startRun = startRun,
                repository = repository,
                targetPlaybackMillis = targetPlaybackMillis,
                heartbeatRunning = heartbeatRunning,
                generationJobStore = generationJobStore,
                service = this@MorningPreparationService,
                startedAtMillis = startedAt,
                activeVoiceId = activeVoiceId,
                config = effectiveConfig,
                errorMessage = message,
                phase = "oom",
                notificationTitle = "晨话准备失败",
                notificationText = "音频生成内存不足"
            )
            Log.e(TAG, "Background preparation failed with OOM: $message", error)
        } catch (error: Exception) {
            // A null message falls back to a generic failure text, and failurePhaseFor and the
            // notification then see that text.
            val message = error.message ?: "生成失败"
            // 从错误消息中提取 context summary 片段
            val contextSummary = extractContextSummaryFromError(message)
            val failedPhase = failurePhaseFor(message, error)
            val isPrepareTimeout = error is PreparationTimeoutException
            val notificationTitle = if (isPrepareTimeout) "晨话准备超时" else "晨话准备失败"
            // Timeouts get a fixed notification text; any other failure shows the raw error
            // message to the user.
            val notificationText = if (isPrepareTimeout) {
                "本次晨话生成超时，到点会播放备用音频"
            } else {
                message
            }
            markTerminalFailureOnce(
                preparationAborted = preparationAborted,
                terminalRecorded = terminalRecorded,
                logStore = logStore,
                runId = effectiveRunId,
                startRun = startRun,
                repository = repository,
                targetPlaybackMillis = targetPlaybackMillis,
                heartbeatRunning = heartbeatRunning,
                generationJobStore = generationJobStore,
                service = this@MorningPreparationService,
                startedAtMillis = startedAt,
                activeVoiceId = activeVoiceId,
                config = effectiveConfig,
                errorMessage = message,
                phase = failedPhase,
                contextSummary = contextSummary,
                notificationTitle = notificationTitle,
                notificationText = notificationText
            )
            Log.e(TAG, "Background preparation failed: $message", error)
        } finally {
            // Runs on every exit, including the late-result return and the pending branch, so
            // neither helper thread outlives the run. The watchdog returns on interrupt without
            // recording a timeout, and the network gate taken for this run is released.
            heartbeatRunning.set(false)
            try {
                heartbeatThread.interrupt()
            } catch (e: Exception) {
            }
            try {
                timeoutWatchdog?.interrupt()
            } catch (e: Exception) {
            }
            networkGate.release()
        }
    }

    /**
     * Records a failure for the run and may be called from either the worker or the watchdog
     * thread. preparationAborted is set first so the worker stops, then terminalRecorded picks a
     * winner. Both callers update the repository state, mark the generation job failed and cancel
     * the recovery alarm. Only the winner writes phases, the run record and the notification; the
     * loser just broadcasts and returns false. The loser reuses the error already logged on the
     * record, unless that is blank.
     */
    private fun markTerminalFailureOnce(
        preparationAborted: AtomicBoolean,
        terminalRecorded: AtomicBoolean,
        logStore: MorningRunLogStore,
        runId: String,
        startRun: MorningRunRecord,
        repository: MorningTalkRepository,
        targetPlaybackMillis: Long,
        heartbeatRunning: AtomicBoolean,
        generationJobStore: MorningGenerationJobStore,
        service: MorningPreparationService,
        startedAtMillis: Long,
        activeVoiceId: String,
        config: MorningPrepConfig,
        errorMessage: String,
        phase: String,
        contextSummary: String = "",
        notificationTitle: String = "晨话准备失败",
        notificationText: String = errorMessage
    ): Boolean {
        preparationAborted.set(true)
        val winner = terminalRecorded.compareAndSet(false, true)
        val latestRun = logStore.findByRunId(runId) ?: startRun
        val terminalErrorMessage = if (winner) errorMessage else latestRun.errorMessage.ifBlank { errorMessage }
        val now = System.currentTimeMillis()
        runPreparationFailRepoState(repository, targetPlaybackMillis, terminalErrorMessage)
        val repoState = repository.loadState()
        // Stale audio that still plays for this target is kept, and the record then points at it
        // with its file size.
        val hasPlayableAudio = repository.hasPlayablePreparedAudioForTarget(repoState, targetPlaybackMillis)
        if (hasPlayableAudio) {
            logStore.appendPhase(runId = runId, phase = "stale_audio_preserved", detail = "target=$targetPlaybackMillis")
        }
        heartbeatRunning.set(false)
        generationJobStore.markFailed(runId, terminalErrorMessage)
        SimpleClock(service.applicationContext).cancelRecoveryAlarm(runId)
        if (!winner) {
            service.sendBroadcast(Intent(ACTION_STATE_CHANGED))
            return false
        }
        // A blank phase skips the specific entry, and any phase other than failed is followed by a
        // generic failed entry. For example, oom logs oom then failed, while failed logs failed
        // once.
        if (phase.isNotBlank()) {
            logStore.appendPhase(runId = runId, phase = phase, detail = errorMessage)
        }
        if (phase != "failed") {
            logStore.appendPhase(runId = runId, phase = "failed", detail = errorMessage)
        }
        val failRun = logStore.findByRunId(runId) ?: latestRun
        // The stored record gets the sanitized message, while the phases and the notification get
        // the raw text.
        val sanitizedError = MorningRunLogStore.sanitizeError(errorMessage)
        logStore.upsert(failRun.copy(
            prepStartedAtMillis = startedAtMillis,
            prepEndedAtMillis = now,
            generationSuccess = false,
            errorMessage = sanitizedError,
            voiceId = activeVoiceId,
            topics = config.topics.toList(),
            tone = config.scriptStyle,
            durationSeconds = config.targetDurationSeconds,
            audioPath = if (hasPlayableAudio) repoState.audioPath else "",
            audioFileBytes = if (hasPlayableAudio) repository.audioFileManager.tomorrowMorningAudio.length() else 0L,
            contextSummary = contextSummary.ifBlank { failRun.contextSummary }
        ))
        service.notifyPreparationResult(
            title = notificationTitle,
            text = notificationText,
            highPriority = true
        )
        service.sendBroadcast(Intent(ACTION_STATE_CHANGED))
        return true
    }

    /**
     * Uses markFailedState when the repository holds an active generation job, meaning a non-blank
     * id and a status other than IDLE, so the failure is attached to that job. Otherwise it falls
     * back to markFailed with only the message and the target.
     */
    private fun runPreparationFailRepoState(
        repository: MorningTalkRepository,
        targetPlaybackMillis: Long,
        errorMessage: String
    ) {
        val currentJob = repository.loadGenerationJob()
        if (currentJob.id.isNotBlank() && currentJob.status != GenerationJobStatus.IDLE) {
            repository.markFailedState(errorMessage, currentJob, targetPlaybackMillis)
        } else {
            repository.markFailed(errorMessage, targetPlaybackMillis)
        }
    }

    /**
     * Starts a daemon thread that sleeps until the run's deadline, then fails the run as a timeout
     * unless a terminal outcome was already recorded or the thread was interrupted. A deadline
     * already past gives a wait of 0, so it fires at once. As a daemon it does not keep the JVM
     * alive.
     */
    private fun startPreparationTimeoutWatchdog(
        deadlineAtMillis: Long,
        runId: String,
        targetPlaybackMillis: Long,
        config: MorningPrepConfig,
        repository: MorningTalkRepository,
        generationJobStore: MorningGenerationJobStore,
        logStore: MorningRunLogStore,
        startRun: MorningRunRecord,
        startedAtMillis: Long,
        preparationAborted: AtomicBoolean,
        terminalRecorded: AtomicBoolean,
        heartbeatRunning: AtomicBoolean,
        getActiveVoiceId: () -> String
    ): Thread {
        return Thread({
            val waitMillis = (deadlineAtMillis - System.currentTimeMillis()).coerceAtLeast(0L)
            try {
                Thread.sleep(waitMillis)
            } catch (e: InterruptedException) {
                return@Thread
            }
            // Checked before the message is built. markTerminalFailureOnce checks again
            // atomically, because the worker may claim the flag between the two checks.
            if (terminalRecorded.get()) return@Thread
            val job = generationJobStore.load(runId)
            // Example message: "prepare_timeout: exceeded 300000ms stage=script
            // operation=morning_package_job_poll". The stage is appended only when the job exists,
            // and the operation only when it is non-blank.
            val rawError = buildString {
                append("prepare_timeout: exceeded ")
                append(PREPARATION_TOTAL_TIMEOUT_MS)
                append("ms")
                if (job != null) {
                    append(" stage=")
                    append(job.stage.name.lowercase(Locale.ROOT))
                    if (job.operationName.isNotBlank()) {
                        append(" operation=")
                        append(job.operationName)
                    }
                }
            }
            markTerminalFailureOnce(
                preparationAborted = preparationAborted,
                terminalRecorded = terminalRecorded,
                logStore = logStore,
                runId = runId,
                startRun = startRun,
                repository = repository,
                targetPlaybackMillis = targetPlaybackMillis,
                heartbeatRunning = heartbeatRunning,
                generationJobStore = generationJobStore,
                service = this,
                startedAtMillis = startedAtMillis,
                activeVoiceId = getActiveVoiceId(),
                config = config,
                errorMessage = rawError,
                phase = "prepare_timeout",
                notificationTitle = "晨话准备超时",
                notificationText = "本次晨话生成超时，到点会播放备用音频"
            )
        }, "ChenhuaPrepareTimeout").apply {
            isDaemon = true
            start()
        }
    }

    /**
     * Submits a new cloud morning-package job and persists its handoff (id, type, submit time)
     * into the generation job before returning, so a later run with the same id can fetch instead
     * of resubmitting. Progress moves from 32% to 42%, and the stage becomes SCRIPT before the
     * network call. Submit errors propagate to runPreparation's catch blocks.
     */
    private fun submitMorningPackageForPreparation(
        repository: MorningTalkRepository,
        config: MorningPrepConfig,
        voicePreset: VoicePreset,
        targetPlaybackMillis: Long,
        generationJobStore: MorningGenerationJobStore,
        generationJob: MorningGenerationJob,
        trace: GenerationTrace?,
        deadline: GenerationDeadline,
        onProgress: (GenerationJob, MorningTalkState) -> Unit,
        beforeNetworkRequest: () -> Unit
    ): MorningGenerationJob {
        var currentGenerationJob = GenerationJob.running("提交云端准备中", "SCRIPTING", 32)
        repository.markGenerating(
            job = currentGenerationJob,
            voiceId = voicePreset.id,
            targetPlaybackMillis = targetPlaybackMillis
        )
        onProgress(currentGenerationJob, repository.loadState())
        trace?.appendPhase("morning_package_submit_start", "runId=${generationJob.runId}")
        generationJobStore.updateStage(generationJob.runId, GenerationStage.SCRIPT)

        val gatewayStore = CloudGatewayStore(applicationContext)
        val contentProvider = CloudContentProvider(
            context = applicationContext,
            cloudGatewayStore = gatewayStore,
            beforeNetworkRequest = beforeNetworkRequest
        )
        val handoff: CloudScriptJobHandoff = contentProvider.submitMorningPackageJob(
            config = config,
            voicePreset = voicePreset,
            targetPlaybackMillis = targetPlaybackMillis,
            trace = trace,
            deadline = deadline
        )
        val submittedGenerationJob = generationJob.copy(
            stage = GenerationStage.SCRIPT,
            heartbeatAtMillis = System.currentTimeMillis(),
            scriptJobId = handoff.jobId,
            scriptJobType = handoff.jobType,
            scriptJobSubmittedAtMillis = handoff.submittedAtMillis
        )
        generationJobStore.upsert(submittedGenerationJob)
        currentGenerationJob = currentGenerationJob.copy(
            progressPercent = 42,
            progressLabel = "云端准备已提交",
            stage = "SCRIPTING"
        )
        repository.saveGenerationJob(currentGenerationJob)
        onProgress(currentGenerationJob, repository.loadState())
        trace?.appendPhase("morning_package_submitted", "jobId=${handoff.jobId}")
        Log.d(TAG, "Morning package submitted by preparation service runId=${generationJob.runId} jobId=${handoff.jobId}")
        return submittedGenerationJob
    }

    /**
     * Fetches the submitted package, checks it, mixes its speech parts into a WAV, installs that
     * as tomorrow's audio, validates it and marks the repository ready. Progress goes 45, 50, 82,
     * 92 and then 95 with status SUCCEEDED. A missing piece throws IllegalStateException with a
     * tag that appears in the logs and that failurePhaseFor may map.
     */
    private fun prepareSubmittedMorningPackage(
        repository: MorningTalkRepository,
        config: MorningPrepConfig,
        voicePreset: VoicePreset,
        targetPlaybackMillis: Long,
        submittedJobId: String,
        trace: GenerationTrace?,
        deadline: GenerationDeadline,
        onProgress: (GenerationJob, MorningTalkState) -> Unit,
        singlePoll: Boolean,
        beforeNetworkRequest: () -> Unit
    ): MorningTalkGenerationResult {
        var currentGenerationJob = GenerationJob.running("取回云端准备中", "SCRIPTING", 45)
        repository.markGenerating(
            job = currentGenerationJob,
            voiceId = voicePreset.id,
            targetPlaybackMillis = targetPlaybackMillis
        )
        onProgress(currentGenerationJob, repository.loadState())
        val audioFile = repository.audioFileManager.tomorrowMorningAudio
        // The previous tomorrow audio is deleted before fetching, so it is gone even if the fetch
        // ends pending or fails.
        if (audioFile.exists()) {
            audioFile.delete()
        }

        // Every progress step checks the deadline first, so each call is also a point where a
        // timeout ends generation with an exception.
        fun updateProgress(stage: String, phase: String, progress: Int) {
            deadline.throwIfExceeded(phase)
            currentGenerationJob = currentGenerationJob.copy(
                progressPercent = progress,
                progressLabel = stage,
                stage = phase
            )
            repository.saveGenerationJob(currentGenerationJob)
            onProgress(currentGenerationJob, repository.loadState())
        }

        updateProgress("取回云端准备中", "SCRIPTING", 50)
        val gatewayStore = CloudGatewayStore(applicationContext)
        val contentProvider = CloudContentProvider(
            context = applicationContext,
            cloudGatewayStore = gatewayStore,
            beforeNetworkRequest = beforeNetworkRequest
        )
        val morningPackage: CloudMorningPackageResult = contentProvider.generateFromSubmittedPackage(
            config = config,
            voicePreset = voicePreset,
            targetPlaybackMillis = targetPlaybackMillis,
            submittedScriptJobId = submittedJobId,
            deadline = deadline,
            trace = trace,
            singlePoll = singlePoll
        )
        // A missing script fails with the provider's error text when one is given, and with
        // morning_package_missing_script otherwise.
        val script = morningPackage.script ?: throw IllegalStateException(
            morningPackage.providerError ?: "morning_package_missing_script"
        )
        // Fewer than 3 parts fail at once; with 2 parts the message is
        // morning_package_missing_tts_parts:2. A segment whose part index is absent fails later,
        // inside rendering.
        if (morningPackage.ttsParts.size < 3) {
            throw IllegalStateException("morning_package_missing_tts_parts:${morningPackage.ttsParts.size}")
        }
        repository.updateContextSummary(morningPackage.contextSummary)

        updateProgress("混合晨话音频中", "MIXING", 82)
        val audioFiles = repository.audioFileManager
        val workDir = audioFiles.createGenerationTempDir("morning_package")
        val wav = File(workDir, "tomorrow_morning_audio.wav")
        // Keyed by part index; if two parts share an index, associate keeps the later one.
        val partMap = morningPackage.ttsParts.associate { it.partIndex to it.audioBytes }
        ScriptAudioRenderer(
            appContext = applicationContext,
            audioFileManager = audioFiles
        ).render(
            segments = script.segments,
            config = config,
            outputFile = wav,
            tempDir = workDir,
            voicePartSynthesizer = VoicePartSynthesizer { _, partIndex, partDeadline ->
                partDeadline.throwIfExceeded("morning_package_tts_part_$partIndex")
                partMap[partIndex]
                    ?: throw IllegalStateException("morning_package_missing_tts_part_$partIndex")
            },
            deadline = deadline,
            onProgress = { _ ->
                updateProgress("混合晨话音频中", "MIXING", 82)
            }
        )
        // Validation runs on the file that replaceTomorrowAudio returns, which is also the path
        // stored by markReady.
        val validatedAudioFile = audioFiles.replaceTomorrowAudio(wav)
        val audioValidation = AudioFileValidator.validatePlayableWavFile(validatedAudioFile)
        if (!audioValidation.isValid) {
            throw IllegalStateException("prepared_audio_invalid: ${audioValidation.reason}")
        }

        updateProgress("最后润色中", "FINISHING", 92)
        // Stores a snapshot of the config this run used alongside the ready state.
        repository.markReady(
            scriptSummary = script.summary,
            contextSummary = morningPackage.contextSummary,
            voiceId = voicePreset.id,
            audioPath = validatedAudioFile.absolutePath,
            targetPlaybackMillis = targetPlaybackMillis,
            snapshotJson = RoutineSnapshot.toJson(config.toSnapshot())
        )
        currentGenerationJob = currentGenerationJob.copy(
            progressPercent = 95,
            progressLabel = "明早晨话已准备",
            stage = "FINISHING",
            status = GenerationJobStatus.SUCCEEDED,
            finishedAtMillis = System.currentTimeMillis()
        )
        repository.saveGenerationJob(currentGenerationJob)
        onProgress(currentGenerationJob, repository.loadState())
        return MorningTalkGenerationResult(
            job = currentGenerationJob,
            state = repository.loadState(),
            script = script
        )
    }

    /**
     * On Android 10+ the data sync and media playback foreground types are passed, and the
     * platform throws if the manifest does not declare them.
     */
    private fun startPreparationForeground(targetPlaybackMillis: Long) {
        val title = "晨话准备中"
        // A target of 0 shows a generic text instead of a clock time.
        val text = if (targetPlaybackMillis > 0L) {
            "正在准备 ${formatShortTime(targetPlaybackMillis)} 播放的晨话"
        } else {
            "正在准备明早晨话"
        }
        val notification = buildNotification(
            title = title,
            text = text,
            ongoing = true
        )
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(
                NOTIFICATION_ID,
                notification,
                ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC or ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK
            )
        } else {
            startForeground(NOTIFICATION_ID, notification)
        }
    }

    /**
     * Does nothing while the current lock is held. Otherwise it takes a new partial wake lock that
     * is not reference-counted, so a single release frees it, and it expires by itself after
     * PREPARATION_WAKE_LOCK_TIMEOUT_MS if never released.
     */
    private fun acquirePreparationWakeLock() {
        val active = wakeLock
        if (active != null && active.isHeld) {
            return
        }
        val pm = getSystemService(Context.POWER_SERVICE) as android.os.PowerManager
        wakeLock = pm.newWakeLock(
            android.os.PowerManager.PARTIAL_WAKE_LOCK,
            "$packageName:MorningPreparation"
        ).apply {
            setReferenceCounted(false)
            acquire(PREPARATION_WAKE_LOCK_TIMEOUT_MS)
        }
        Log.d(TAG, "Preparation wake lock acquired")
    }

    private fun releasePreparationWakeLock() {
        val active = wakeLock
        if (active != null && active.isHeld) {
            active.release()
            Log.d(TAG, "Preparation wake lock released")
        }
        wakeLock = null
    }

    /**
     * Returns quietly when the system has no WifiManager. An acquire failure is logged, and the
     * run continues without the lock.
     */
    private fun acquirePreparationWifiLock() {
        val active = wifiLock
        if (active != null && active.isHeld) return
        val wifiManager = applicationContext.getSystemService(Context.WIFI_SERVICE)
            as? android.net.wifi.WifiManager ?: return
        wifiLock = wifiManager.createWifiLock(
            android.net.wifi.WifiManager.WIFI_MODE_FULL_HIGH_PERF,
            "$packageName:MorningPreparationWifi"
        ).apply {
            setReferenceCounted(false)
            try {
                acquire()
                Log.d(TAG, "Preparation wifi lock acquired")
            } catch (e: Exception) {
                Log.w(TAG, "Preparation wifi lock acquire failed: ${e.message}")
            }
        }
    }

    /**
     * Exceptions from release are swallowed so the field reset is always reached, both in a run's
     * finally block and in onDestroy.
     */
    private fun releasePreparationWifiLock() {
        try {
            val active = wifiLock
            if (active != null && active.isHeld) {
                active.release()
                Log.d(TAG, "Preparation wifi lock released")
            }
        } catch (e: Exception) {
        }
        wifiLock = null
    }

    /**
     * Replays a queued recovery start as a new service start, with the recovery flag set. A
     * request without a run id, or with a non-positive target, is dropped. If the platform refuses
     * the start, a recovery alarm is scheduled for the same run id and target instead.
     */
    private fun restartAfterRecoveryCancellation(request: MorningRecoveryRestart) {
        if (request.runId.isBlank() || request.targetPlaybackMillis <= 0L) return
        val restartIntent = Intent(applicationContext, MorningPreparationService::class.java).apply {
            putExtra(EXTRA_TARGET_PLAYBACK_TIME, request.targetPlaybackMillis)
            putExtra(EXTRA_RUN_ID, request.runId)
            putExtra("configSnapshotJson", request.configSnapshotJson)
            putExtra(EXTRA_SCRIPT_JOB_ID, request.submittedScriptJobId)
            putExtra(EXTRA_SCRIPT_JOB_TYPE, request.submittedScriptJobType)
            putExtra(EXTRA_SCRIPT_JOB_SUBMITTED_AT, request.submittedScriptJobAt)
            putExtra(EXTRA_RECOVERY_START, true)
        }
        try {
            // startForegroundService on Android 8+ obliges the new start to call startForeground
            // quickly, and onStartCommand does so before anything else.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(restartIntent)
            } else {
                startService(restartIntent)
            }
            Log.d(TAG, "MorningPreparationService recovery restarted after cancellation runId=${request.runId}")
        } catch (error: Exception) {
            Log.w(TAG, "MorningPreparationService recovery restart failed runId=${request.runId} error=${error.message}")
            SimpleClock(applicationContext).scheduleRecoveryAlarm(
                runId = request.runId,
                targetPlaybackMillis = request.targetPlaybackMillis
            )
        }
    }

    /**
     * Posts under RESULT_NOTIFICATION_ID, separate from the ongoing notification's id, so the
     * result stays visible after stopForeground removes the ongoing one. A later result replaces
     * an earlier one.
     */
    private fun notifyPreparationResult(
        title: String,
        text: String,
        highPriority: Boolean = false
    ) {
        val manager = getSystemService(NotificationManager::class.java)
        manager.notify(
            RESULT_NOTIFICATION_ID,
            buildNotification(title, text, ongoing = false, highPriority = highPriority)
        )
    }

    private fun buildNotification(
        title: String,
        text: String,
        ongoing: Boolean,
        highPriority: Boolean = false
    ): Notification {
        // Request code 0 with FLAG_UPDATE_CURRENT means all these notifications share one
        // PendingIntent that opens MainActivity. FLAG_IMMUTABLE is required for apps targeting
        // Android 12+.
        val openIntent = PendingIntent.getActivity(
            this,
            0,
            Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        // Priority only affects devices before Android 8; from then on the channel's
        // IMPORTANCE_LOW applies to both the ongoing and the result notifications.
        val priority = if (highPriority) {
            NotificationCompat.PRIORITY_HIGH
        } else {
            NotificationCompat.PRIORITY_LOW
        }
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_launcher_foreground)
            .setContentTitle(title)
            .setContentText(text)
            .setContentIntent(openIntent)
            .setOngoing(ongoing)
            .setAutoCancel(!ongoing)
            .setPriority(priority)
            .build()
    }

    /**
     * Creating a channel that already exists leaves its importance as it was, so repeating this
     * call on every onCreate keeps any user change.
     */
    private fun createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                CHANNEL_ID,
                "晨话准备",
                NotificationManager.IMPORTANCE_LOW
            ).apply {
                description = "晨话后台生成通知"
            }
            getSystemService(NotificationManager::class.java).createNotificationChannel(channel)
        }
    }

    /**
     * Formats a 24-hour HH:mm time in the device locale, so 7:05 in the morning shows as 07:05.
     * The method is called from both the main and worker threads, and a new formatter per call
     * avoids sharing SimpleDateFormat, which is not thread-safe.
     */
    private fun formatShortTime(millis: Long): String =
        SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date(millis))

    /**
     * Returns the text after the first occurrence of the marker, trimmed and cut to 200
     * characters, or an empty string when the marker is absent. For example, an error ending in
     * the marker followed by "  weather, news " yields "weather, news".
     */
    private fun extractContextSummaryFromError(errorMessage: String): String {
        val marker = "素材:"
        val index = errorMessage.indexOf(marker)
        return if (index >= 0) {
            errorMessage.substring(index + marker.length).trim().take(200)
        } else {
            ""
        }
    }

    /**
     * Order matters. A PreparationTimeoutException maps to prepare_timeout whatever its message;
     * other errors are matched by message prefix, and anything unmatched becomes failed, which
     * markTerminalFailureOnce then logs only once.
     */
    private fun failurePhaseFor(
        message: String,
        error: Exception
    ): String {
        return when {
            error is PreparationTimeoutException -> "prepare_timeout"
            message.startsWith("cloud_script_failed") -> "cloud_script_failed"
            message.startsWith("prepared_audio_invalid") -> "prepared_audio_invalid"
            message.startsWith("generation_failed_quality_not_met") -> "generation_failed_quality_not_met"
            else -> "failed"
        }
    }

    companion object {
        const val TAG = "MorningTalk"
        const val EXTRA_TARGET_PLAYBACK_TIME = "cn.alravio.chenhua.extra.TARGET_PLAYBACK_TIME"
        const val EXTRA_RUN_ID = "cn.alravio.chenhua.extra.RUN_ID"
        const val EXTRA_SCRIPT_JOB_ID = "cn.alravio.chenhua.extra.SCRIPT_JOB_ID"
        const val EXTRA_SCRIPT_JOB_TYPE = "cn.alravio.chenhua.extra.SCRIPT_JOB_TYPE"
        const val EXTRA_SCRIPT_JOB_SUBMITTED_AT = "cn.alravio.chenhua.extra.SCRIPT_JOB_SUBMITTED_AT"
        const val EXTRA_RECOVERY_START = "cn.alravio.chenhua.extra.PREPARE_RECOVERY_START"
        const val EXTRA_MANUAL_START = "cn.alravio.chenhua.extra.PREPARE_MANUAL_START"
        const val SCRIPT_JOB_TYPE_MORNING_PACKAGE = "morning_package"
        const val CHANNEL_ID = "chenhua_preparation"
        /**
         * Id of the ongoing foreground notification. It must differ from RESULT_NOTIFICATION_ID so
         * results survive stopForeground.
         */
        const val NOTIFICATION_ID = 2
        const val RESULT_NOTIFICATION_ID = 3
        /**
         * 5 minutes (300000 ms), counted from the run's start rather than from the target; both
         * the watchdog and the generation deadline use it.
         */
        const val PREPARATION_TOTAL_TIMEOUT_MS = 5 * 60 * 1000L
        /**
         * 15 minutes, longer than the preparation timeout, so the wake lock does not lapse before
         * a timed-out run reaches its finally block. It also caps the hold if a release never
         * happens.
         */
        const val PREPARATION_WAKE_LOCK_TIMEOUT_MS = 15 * 60 * 1000L
        /**
         * Sent without extras, so receivers have to reload state themselves.
         */
        const val ACTION_STATE_CHANGED = "cn.alravio.chenhua.STATE_CHANGED"
    }
}

/*
 * Runs one dream audio preparation at a time as a foreground service. A start request names a
 * session, and a single worker thread moves that session from PREPARING to READY or FAILED in the
 * session store, broadcasting a state change after each visible step. The pipeline gets a cloud
 * dream package job (reusing a handoff already recorded on the session or submitting one), polls
 * it once, picks the cloud script or a local fallback, renders two-part audio, validates the file
 * and records the result. A watchdog thread shares atomic flags with the pipeline so at most one
 * terminal state is written per run. A recovery start that arrives during a run is queued and
 * restarted when that run ends.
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
import android.net.wifi.WifiManager
import android.os.Build
import android.os.IBinder
import android.os.PowerManager
import android.util.Log
import androidx.core.app.NotificationCompat
import cn.alravio.chenhua.catalog.DreamBgmCatalog
import cn.alravio.chenhua.catalog.DreamScriptProfileCatalog
import cn.alravio.chenhua.catalog.DreamVoiceCatalog
import cn.alravio.chenhua.catalog.VoicePreset
import cn.alravio.chenhua.data.dream.DreamConfig
import cn.alravio.chenhua.data.dream.DreamConfigJson
import cn.alravio.chenhua.data.dream.DreamConfigStore
import cn.alravio.chenhua.data.session.DreamSessionStatus
import cn.alravio.chenhua.data.session.DreamSessionStore
import cn.alravio.chenhua.experience.dream.DreamGenerator
import cn.alravio.chenhua.generation.AudioFileManager
import cn.alravio.chenhua.generation.AudioFileValidator
import cn.alravio.chenhua.generation.CloudGatewayStore
import cn.alravio.chenhua.generation.CloudScriptJobHandoff
import cn.alravio.chenhua.generation.CloudScriptJobPendingException
import cn.alravio.chenhua.generation.DreamCloudContentProvider
import cn.alravio.chenhua.generation.ForegroundNetworkGate
import cn.alravio.chenhua.generation.GeneratedScript
import cn.alravio.chenhua.generation.GenerationDeadline
import cn.alravio.chenhua.generation.GenerationTrace
import cn.alravio.chenhua.generation.JsonHttpClient
import cn.alravio.chenhua.generation.PreparationTimeoutException
import cn.alravio.chenhua.generation.PromptSpecStore
import cn.alravio.chenhua.generation.ReviewAudioArchiveManager
import cn.alravio.chenhua.generation.ScriptAudioRenderer
import cn.alravio.chenhua.generation.VoicePartSynthesizer
import cn.alravio.chenhua.generation.VoicePartSynthesizerFactory
import cn.alravio.chenhua.security.ApiKeyStore
import java.io.File
import java.security.MessageDigest
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import kotlin.math.min

/**
 * Started service only; onBind returns null. Each accepted start runs runPreparation on the single
 * worker thread, and the finally block in onStartCommand undoes everything the start acquired.
 */
class DreamPreparationService : Service() {

    /**
     * Single-thread executor created in onCreate, so preparations never overlap on the worker.
     * shutdownNow in onDestroy interrupts the run in progress.
     */
    private lateinit var executor: ExecutorService
    /**
     * True from the accepted start until the run's finally block. A start that sees it true is
     * treated as a duplicate and does not launch a second run.
     */
    private val running = AtomicBoolean(false)
    /**
     * Holds at most one queued recovery start. A later duplicate recovery start overwrites an
     * earlier one, so only the newest arguments are restarted.
     */
    private val pendingRecoveryRestart = AtomicReference<DreamRecoveryRestart?>(null)
    /** The last start id dropped as a duplicate; the run's stopSelf covers it too. */
    @Volatile
    private var droppedStartId = 0
    /**
     * Created on first use, which happens only when a READY session is recorded and the prompt
     * spec version and hash are read.
     */
    private val promptSpecStore: PromptSpecStore by lazy { PromptSpecStore(applicationContext) }

    /**
     * The executor must exist before any onStartCommand, which the Service lifecycle guarantees by
     * calling onCreate first.
     */
    override fun onCreate() {
        super.onCreate()
        executor = Executors.newSingleThreadExecutor()
        createNotificationChannel()
    }

    /**
     * Missing extras fall back to an empty session id, a target of 0 (meaning no playback time)
     * and false flags. START_NOT_STICKY means the system does not recreate the service with a null
     * intent after killing it.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val sessionId = intent?.getStringExtra(EXTRA_SESSION_ID).orEmpty()
        val targetPlaybackMillis = intent?.getLongExtra(EXTRA_TARGET_PLAYBACK_TIME, 0L) ?: 0L
        val expectScriptJobHandoff = intent?.getBooleanExtra(EXTRA_EXPECT_SCRIPT_JOB_HANDOFF, false) ?: false
        val isRecoveryStart = intent?.getBooleanExtra(EXTRA_RECOVERY_START, false) ?: false
        // Runs for every start, duplicates included, because a service launched through
        // startForegroundService must call startForeground, or the system treats the start as
        // failed.
        startForegroundNotification()
        // compareAndSet lets exactly one caller claim the run. Locks are taken before the task is
        // queued so the device stays awake while the worker starts.
        if (running.compareAndSet(false, true)) {
            acquireWakeLock()
            acquireWifiLock()
            executor.execute {
                try {
                    runPreparation(sessionId, targetPlaybackMillis, expectScriptJobHandoff, isRecoveryStart)
                } finally {
                    // The pending restart is taken after running is cleared, so a recovery start
                    // arriving before that is queued and taken here. Once running is false, a new
                    // start begins its own run rather than queuing a restart here.
                    running.set(false)
                    // Clearing the queue here means a recovery restart is taken once, even if
                    // several duplicates arrived during the run.
                    val pendingRestart = pendingRecoveryRestart.getAndSet(null)
                    releaseWakeLock()
                    releaseWifiLock()
                    // Removes the notification started in onStartCommand. A restarted run posts it
                    // again through its own start.
                    stopForeground(STOP_FOREGROUND_REMOVE)
                    // The restart is requested before stopSelf(startId). A newer start request
                    // turns stopSelf(startId) into a no-op, so the service stays alive for the
                    // restarted run; a duplicate start dropped during this run does not.
                    pendingRestart?.let { restartAfterRecoveryCancellation(it) }
                    // Example: the run was started with id 3 and a duplicate with id 4 was
                    // dropped. stopSelf(4) then stops the service unless a start with id 5 or
                    // higher arrived, such as the recovery restart just requested.
                    stopSelf(maxOf(startId, droppedStartId))
                }
            }
        } else {
            Log.w(TAG, "DreamPreparationService already running, ignoring duplicate start sessionId=$sessionId recovery=$isRecoveryStart")
            // Recorded for every duplicate, recovery or not, so the active run's stopSelf also
            // accounts for it.
            droppedStartId = startId
            // Only recovery duplicates are queued. An ordinary duplicate is dropped with just its
            // start id remembered.
            if (isRecoveryStart) {
                pendingRecoveryRestart.set(
                    DreamRecoveryRestart(
                        sessionId = sessionId,
                        targetPlaybackMillis = targetPlaybackMillis,
                        expectScriptJobHandoff = expectScriptJobHandoff
                    )
                )
                // Both acquire methods return early while their lock is still held. They take a
                // new lock only if the current one has timed out or been released.
                acquireWakeLock()
                acquireWifiLock()
                // The tag carries the session id, and the timeout argument is 0. After this the
                // current run ends through its own finally block, which picks up the restart
                // queued above.
                JsonHttpClient.cancelActiveCalls("dream_recovery_duplicate:$sessionId", 0L)
            }
        }
        return START_NOT_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * Locks are released again here in case the service is destroyed before the run's finally
     * block ran. shutdownNow interrupts the worker, and its finally block then still runs on that
     * thread.
     */
    override fun onDestroy() {
        releaseWakeLock()
        releaseWifiLock()
        if (::executor.isInitialized) {
            executor.shutdownNow()
        }
        super.onDestroy()
    }

    /**
     * Drives one session from PREPARING to a terminal state. On every path the watchdog is
     * interrupted and the network gate is released in the finally block. A pending cloud job is
     * the only exception path that writes no terminal state.
     */
    private fun runPreparation(
        sessionId: String,
        targetPlaybackMillis: Long,
        expectScriptJobHandoff: Boolean,
        isDreamPrepareRecoveryStart: Boolean
    ) {
        val store = DreamSessionStore(applicationContext)
        // A missing session ends the run with nothing written. onStartCommand's finally block
        // still stops the service.
        val current = store.findBySessionId(sessionId) ?: run {
            Log.e(TAG, "DreamPreparation: session not found $sessionId")
            return
        }
        // Sessions already FAILED, READY, PLAYING, PLAYED or EXPIRED are left as they are, and any
        // recovery alarm for them is cancelled so it does not restart this run later.
        if (isTerminalForPreparation(current.status)) {
            Log.w(TAG, "DreamPreparation: skip terminal session $sessionId status=${current.status}")
            SimpleClock(applicationContext).cancelDreamRecoveryAlarm(sessionId)
            return
        }

        // prepStartedAtMillis set here = preparation start for duration calculation.
        val prepStartTime = System.currentTimeMillis()
        // Set on any failure attempt; further work is aborted once it is true.
        val preparationAborted = AtomicBoolean(false)
        // Guards the single terminal (ready or failed) state write.
        val terminalRecorded = AtomicBoolean(false)
        // Last stage name written by updateStage. The watchdog reads it for its timeout message,
        // and the failure path uses it as a fallback failure phase.
        val currentStage = AtomicReference("start")
        // Holds the cloud result's providerError once it is known. It is copied into FAILED
        // records so a later failure still reports what the provider said.
        val lastProviderError = AtomicReference("")
        // Published once the output path is chosen, so a failure from the watchdog or a catch
        // block can delete a partial file.
        val currentOutputFile = AtomicReference<File?>(null)
        val networkGate = ForegroundNetworkGate(applicationContext, "dream_preparation")
        var timeoutThread: Thread? = null
        // Clears the audio path, error fields and byte count left by any earlier attempt, so
        // readers never see stale results beside the PREPARING status.
        store.upsert(
            current.copy(
                status = DreamSessionStatus.PREPARING,
                audioPath = "",
                error = "",
                prepStartedAtMillis = prepStartTime,
                prepEndedAtMillis = 0L,
                prepStage = "start",
                failurePhase = "",
                providerError = "",
                audioFileBytes = 0L
            )
        )
        sendStateChanged()
        Log.d(TAG, "DreamPreparation started: sessionId=$sessionId target=$targetPlaybackMillis recovery=$isDreamPrepareRecoveryStart")

        try {
            // Uses the config captured on the session when its JSON parses, and otherwise the
            // currently stored config.
            val config = DreamConfigJson.fromJson(current.configJson)
                ?: DreamConfigStore(applicationContext).load()
            val voicePreset = DreamVoiceCatalog.find(config.voiceId)
            val apiKeyStore = ApiKeyStore(applicationContext)
            val cloudGatewayStore = CloudGatewayStore(applicationContext)
            val audioFileManager = AudioFileManager(applicationContext)
            val dreamGenerator = DreamGenerator()
            val scriptProfile = DreamScriptProfileCatalog.find(config.scriptProfileId)
            val deadlineMillis = computePreparationDeadlineMillis(prepStartTime, targetPlaybackMillis)
            // Never below 1 ms. For example, a deadline 3 ms after the start gives 3, and a
            // deadline clamped to start + 1 gives 1.
            val totalTimeoutMillis = (deadlineMillis - prepStartTime).coerceAtLeast(1L)
            // The deadline also counts as exceeded once preparationAborted is set. After the watchdog
            // fires, every later throwIfExceeded aborts the pipeline.
            val generationDeadline = GenerationDeadline.until(deadlineMillis, totalTimeoutMillis) { preparationAborted.get() }
            val diagnosticsTrace = DreamPreparationTrace(sessionId, preparationAborted, store, this)
            // Started before the first network call so the whole pipeline, including the handoff
            // wait and package submit, is under the deadline.
            timeoutThread = startPreparationTimeoutWatchdog(
                preparationAborted = preparationAborted,
                terminalRecorded = terminalRecorded,
                currentStage = currentStage,
                lastProviderError = lastProviderError,
                currentOutputFile = currentOutputFile,
                store = store,
                sessionId = sessionId,
                prepStartTime = prepStartTime,
                deadlineMillis = deadlineMillis,
                totalTimeoutMillis = totalTimeoutMillis
            )
            // The same network gate is passed here and to any fresh synthesizer. It is released
            // only in the outer finally block.
            val cloudProvider = DreamCloudContentProvider(
                applicationContext,
                cloudGatewayStore,
                beforeNetworkRequest = DreamCloudPreparation(networkGate)
            )
            updateStage(terminalRecorded, currentStage, store, sessionId, prepStartTime, "package")
            // Returns a dream_package job either read from the session or newly submitted. A null
            // submit result throws, and failurePhaseForDreamPreparation maps that to the current
            // stage, "package".
            val submittedHandoff = ensureDreamPackageHandoff(
                sessionId = sessionId,
                dreamStore = store,
                cloudProvider = cloudProvider,
                dreamConfig = config,
                profileId = scriptProfile.id,
                targetPlaybackMillis = targetPlaybackMillis,
                voicePreset = voicePreset,
                deadline = generationDeadline,
                trace = diagnosticsTrace,
                expectScriptJobHandoff = expectScriptJobHandoff
            )

            updateStage(terminalRecorded, currentStage, store, sessionId, prepStartTime, "script")
            // The wait for a handoff already happened in ensureDreamPackageHandoff. The job is
            // polled once; one that is still running surfaces as CloudScriptJobPendingException,
            // which is caught below.
            val cloudResult = cloudProvider.generate(
                dreamConfig = config,
                profileId = scriptProfile.id,
                targetPlaybackMillis = targetPlaybackMillis,
                ttsProvider = voicePreset.hiddenTtsConfig.provider,
                submittedScriptJobId = submittedHandoff.jobId,
                submittedScriptJobType = submittedHandoff.jobType,
                deadline = generationDeadline,
                trace = diagnosticsTrace,
                singlePollSubmittedJob = true
            )
            generationDeadline.throwIfExceeded(phase = "dream_script")
            if (preparationAborted.get()) {
                throw PreparationTimeoutException("prepare_timeout: preparation already marked failed")
            }
            lastProviderError.set(cloudResult.providerError.orEmpty())

            // Script selection (cloud script or local fallback)
            val selected: DreamScriptSelection =
                when {
                    // Cloud scripts are accepted only with at least
                    // REQUIRED_DREAM_PACKAGE_TTS_PARTS (2) TTS parts, because the renderer needs a
                    // two-part voice track.
                    cloudResult.script != null && cloudResult.ttsParts.size >= REQUIRED_DREAM_PACKAGE_TTS_PARTS -> {
                        Log.i(
                            TAG,
                            "DreamPreparation: using CLOUD script provider=${cloudResult.provider} segments=${cloudResult.script.segments.size} method=${cloudResult.script.parseMethod}"
                        )
                        DreamScriptSelection(
                            script = cloudResult.script,
                            parseMethod = cloudResult.script.parseMethod,
                            provider = cloudResult.provider,
                            contextSummary = cloudResult.contextSummary,
                            dreamIntention = cloudResult.dreamIntention
                        )
                    }
                    // A cloud script with 0 or 1 parts is a hard failure rather than a local
                    // fallback. For example, 1 part throws dream_package_missing_tts_parts:1.
                    cloudResult.script != null -> {
                        throw IllegalStateException("dream_package_missing_tts_parts:${cloudResult.ttsParts.size}")
                    }
                    else -> {
                        val reason = cloudResult.providerError?.let { "($it)" }.orEmpty()
                        Log.w(TAG, "DreamPreparation: cloud failed, using LOCAL fallback reason=$reason error=${cloudResult.providerError}")
                        val local = dreamGenerator.generateScript(profileId = scriptProfile.id)
                        generationDeadline.throwIfExceeded(phase = "dream_local_script")
                        DreamScriptSelection(
                            script = local,
                            parseMethod = local.parseMethod,
                            provider = "dream_local",
                            contextSummary = local.contextSummary + " 云端不可用$reason",
                            dreamIntention = emptyMap()
                        )
                    }
                }

            // The synthesizer is chosen by whether ttsParts is empty, independently of which
            // branch selected the script above.
            val voicePartSynthesizer = if (cloudResult.ttsParts.isNotEmpty()) {
                Log.d(TAG, "DreamPreparation: using package TTS parts count=${cloudResult.ttsParts.size}")
                PrecomputedDreamVoicePartSynthesizer(
                    cloudResult.ttsParts.associate { it.partIndex to it.audioBytes }
                )
            } else {
                VoicePartSynthesizerFactory.create(
                    voicePreset = voicePreset,
                    apiKeyStore = apiKeyStore,
                    cloudGatewayStore = cloudGatewayStore,
                    beforeNetworkRequest = SynthesizerPreparation(networkGate)
                )
            }

            val outputFile = audioFileManager.dreamAudioFile(sessionId)
            currentOutputFile.set(outputFile)
            val scriptAudioRenderer = ScriptAudioRenderer(applicationContext, audioFileManager)

            updateStage(terminalRecorded, currentStage, store, sessionId, prepStartTime, "voice")
            scriptAudioRenderer.renderDreamTwoPart(
                segments = selected.script.segments,
                bgmAssetPath = DreamBgmCatalog.find(config.bgmId).assetPath,
                outputFile = outputFile,
                tempDir = audioFileManager.dreamTempDir(sessionId),
                voicePartSynthesizer = voicePartSynthesizer,
                deadline = generationDeadline,
                onProgress = { label ->
                    val stage = stageForDreamProgress(label)
                    updateStage(terminalRecorded, currentStage, store, sessionId, prepStartTime, stage)
                    Log.d(TAG, "DreamPreparation progress: $label sessionId=$sessionId")
                }
            )

            // The renderer may have returned normally after the watchdog already recorded FAILED.
            // This check keeps that run from continuing to validation.
            if (preparationAborted.get()) {
                throw PreparationTimeoutException("prepare_timeout: preparation already marked failed")
            }
            generationDeadline.throwIfExceeded(phase = "dream_audio_generated")
            updateStage(terminalRecorded, currentStage, store, sessionId, prepStartTime, "validate")
            val audioValidation = AudioFileValidator.validatePlayableWavFile(outputFile)
            // An invalid file is recorded as FAILED with phase prepared_audio_invalid, and
            // markTerminalFailureOnce deletes the file.
            if (!audioValidation.isValid) {
                val error = "prepared_audio_invalid: ${audioValidation.reason}"
                Log.w(TAG, "DreamPreparation: audio validation failed $error sessionId=$sessionId")
                markTerminalFailureOnce(
                    preparationAborted = preparationAborted,
                    terminalRecorded = terminalRecorded,
                    store = store,
                    sessionId = sessionId,
                    prepStartTime = prepStartTime,
                    currentStage = currentStage,
                    message = error,
                    phase = "prepared_audio_invalid",
                    providerError = lastProviderError.get(),
                    output = outputFile
                )
                return
            }

            updateStage(terminalRecorded, currentStage, store, sessionId, prepStartTime, "finish")

            val completionTime = System.currentTimeMillis()
            // The session is read again because the watchdog, another process or the user may have
            // changed it during rendering. The copy below keeps the latest fields rather than the
            // ones read at the start.
            val latest = store.findBySessionId(sessionId) ?: run {
                deleteOutputQuietly(outputFile)
                return
            }
            // Set when the watchdog already recorded the timeout. The file is discarded so no
            // audio is left without a session pointing to it.
            if (terminalRecorded.get()) {
                deleteOutputQuietly(outputFile)
                Log.d(TAG, "DreamPreparation: session already in terminal state $sessionId status=${latest.status}")
                return
            }
            if (isTerminalForPreparation(latest.status)) {
                deleteOutputQuietly(outputFile)
                Log.d(TAG, "DreamPreparation: session already in terminal state $sessionId status=${latest.status}")
                return
            }
            // A valid file that finished after the playback time is still recorded as a
            // late_result failure. Without a target (0) there is no playback time to be late for.
            if (targetPlaybackMillis > 0L && completionTime > targetPlaybackMillis) {
                Log.d(TAG, "DreamPreparation: completed after playback time $sessionId")
                markTerminalFailureOnce(
                    preparationAborted = preparationAborted,
                    terminalRecorded = terminalRecorded,
                    store = store,
                    sessionId = sessionId,
                    prepStartTime = prepStartTime,
                    currentStage = currentStage,
                    message = "本次准备晚于播放时间",
                    phase = "late_result",
                    providerError = lastProviderError.get(),
                    output = outputFile
                )
                return
            }
            // The last claim on the single terminal write. If the watchdog won after the checks
            // above, this run deletes its file and writes nothing.
            if (!terminalRecorded.compareAndSet(false, true)) {
                deleteOutputQuietly(outputFile)
                return
            }
            val updatedSession = latest.copy(
                status = DreamSessionStatus.READY,
                audioPath = outputFile.absolutePath,
                error = "",
                voiceId = config.voiceId,
                bgmId = config.bgmId,
                scriptProfileId = config.scriptProfileId,
                preparedAtMillis = completionTime,
                parseMethod = selected.parseMethod,
                provider = selected.provider,
                contextSummary = selected.contextSummary,
                promptSpecVersion = promptSpecStore.promptSpecVersion,
                promptSpecHash = sha256(promptSpecStore.dreamSpec.toString()),
                contextHash = sha256(buildString {
                    append(sessionId)
                    append('|')
                    append(targetPlaybackMillis)
                    append('|')
                    append(scriptProfile.id)
                    append('|')
                    append(selected.contextSummary)
                }),
                renderedPromptHash = cloudResult.renderedPromptHash,
                renderer = if (selected.provider == "dream_local") "dream_local" else "gateway_canonical",
                prepStartedAtMillis = latest.prepStartedAtMillis.takeIf { it > 0L } ?: prepStartTime,
                prepEndedAtMillis = completionTime,
                prepStage = "ready",
                failurePhase = "",
                providerError = lastProviderError.get(),
                audioFileBytes = outputFile.length(),
                scriptTitle = selected.script.title,
                scriptText = selected.script.fullText,
                dreamIntentionName = selected.dreamIntention["name"].orEmpty(),
                dreamIntentionDescription = selected.dreamIntention["anchor_image"].orEmpty()
            )
            store.upsert(updatedSession)
            SimpleClock(applicationContext).cancelDreamRecoveryAlarm(sessionId)
            // Runs after the READY record is stored, so the session just prepared is part of the
            // loadRecent(10) list passed for pruning.
            ReviewAudioArchiveManager(applicationContext).pruneDream(store.loadRecent(10))
            Log.d(TAG, "DreamPreparation completed: sessionId=$sessionId audioBytes=${outputFile.length()}")
            sendStateChanged()

        } catch (exception: CloudScriptJobPendingException) {
            val pendingSession = store.findBySessionId(sessionId)
            // A session that turned terminal meanwhile gets no stage update and no alarm.
            if (pendingSession != null && !isTerminalForPreparation(pendingSession.status)) {
                store.upsert(
                    pendingSession.copy(
                        status = DreamSessionStatus.PREPARING,
                        prepStage = "package_pending",
                        providerError = ""
                    )
                )
                SimpleClock(applicationContext).scheduleDreamRecoveryAlarm(sessionId, targetPlaybackMillis)
                sendStateChanged()
            }
            Log.d(
                TAG,
                "Dream package pending, scheduled next fetch sessionId=$sessionId jobId=${exception.jobId} state=${exception.state}"
            )
        } catch (exception: OutOfMemoryError) {
            val message = "音频生成内存不足: ${exception.message ?: "OutOfMemoryError"}"
            markTerminalFailureOnce(
                preparationAborted = preparationAborted,
                terminalRecorded = terminalRecorded,
                store = store,
                sessionId = sessionId,
                prepStartTime = prepStartTime,
                currentStage = currentStage,
                message = message,
                phase = "oom",
                providerError = lastProviderError.get(),
                output = currentOutputFile.get()
            )
            Log.e(TAG, "DreamPreparation failed with OOM: $message sessionId=$sessionId", exception)
        } catch (exception: Exception) {
            val message = exception.message ?: "准备失败"
            // Exceptions without a message use a fallback message, and the phase is derived from
            // the message, the exception type and the last stage.
            val phase = failurePhaseForDreamPreparation(message, exception, currentStage.get())
            Log.e(TAG, "DreamPreparation failed: $message sessionId=$sessionId", exception)
            markTerminalFailureOnce(
                preparationAborted = preparationAborted,
                terminalRecorded = terminalRecorded,
                store = store,
                sessionId = sessionId,
                prepStartTime = prepStartTime,
                currentStage = currentStage,
                message = message,
                phase = phase,
                providerError = lastProviderError.get(),
                output = currentOutputFile.get()
            )
        } finally {
            // Interrupting the watchdog makes its sleep throw, so it exits without recording a
            // timeout after the run has ended.
            try { timeoutThread?.interrupt() } catch (_: Exception) {}
            networkGate.release()
        }
    }

    private fun sendStateChanged() {
        // setPackage limits delivery to receivers in this app.
        sendBroadcast(Intent(ACTION_DREAM_STATE_CHANGED).setPackage(packageName))
    }

    /**
     * Arguments of a duplicate recovery start, kept until the active run finishes.
     */
    private data class DreamRecoveryRestart(
        val sessionId: String,
        val targetPlaybackMillis: Long,
        val expectScriptJobHandoff: Boolean
    )

    /**
     * Pairs the chosen script with the metadata stored on a READY session. The local path fills it
     * from the local script and provider dream_local.
     */
    private data class DreamScriptSelection(
        val script: GeneratedScript,
        val parseMethod: String,
        val provider: String,
        val contextSummary: String,
        val dreamIntention: Map<String, String>
    )

    /**
     * Swallows all exceptions, so cleanup never replaces the error being recorded. A null or
     * missing file is a no-op.
     */
    private fun deleteOutputQuietly(output: File?) {
        try { if (output != null && output.exists()) output.delete() } catch (_: Exception) {}
    }

    /**
     * A missing session counts as not terminal.
     */
    internal fun isSessionTerminal(store: DreamSessionStore, sessionId: String): Boolean {
        val status = store.findBySessionId(sessionId)?.status ?: return false
        return isTerminalForPreparation(status)
    }

    /**
     * Stage updates stop once a terminal state is claimed. currentStage still changes when the
     * session is missing or terminal, so the watchdog message reports the newest stage even if the
     * store is not written.
     */
    private fun updateStage(
        terminalRecorded: AtomicBoolean,
        currentStage: AtomicReference<String>,
        store: DreamSessionStore,
        sessionId: String,
        prepStartTime: Long,
        stage: String
    ) {
        if (terminalRecorded.get()) return
        val previous = currentStage.getAndSet(stage)
        if (previous == stage) return
        val session = store.findBySessionId(sessionId) ?: return
        if (isTerminalForPreparation(session.status)) return
        store.upsert(
            session.copy(
                prepStage = stage,
                prepStartedAtMillis = session.prepStartedAtMillis.takeIf { it > 0L } ?: prepStartTime
            )
        )
        sendStateChanged()
    }

    /**
     * preparationAborted is set before anything else, even when another thread already claimed
     * terminalRecorded, so the deadline trips in every case. Returns true only when this call
     * stored FAILED. A missing session returns whether the slot was claimed, with nothing stored.
     */
    private fun markTerminalFailureOnce(
        preparationAborted: AtomicBoolean,
        terminalRecorded: AtomicBoolean,
        store: DreamSessionStore,
        sessionId: String,
        prepStartTime: Long,
        currentStage: AtomicReference<String>,
        message: String,
        phase: String,
        providerError: String,
        output: File?
    ): Boolean {
        preparationAborted.set(true)
        // Only the caller that flips the flag from false to true may write FAILED. The output file
        // is deleted whether or not this caller wins.
        val acquired = terminalRecorded.compareAndSet(false, true)
        deleteOutputQuietly(output)
        // Returns the claim result and broadcasts only when the claim was won, so listeners hear
        // about it once.
        val session = store.findBySessionId(sessionId) ?: run {
            if (acquired) sendStateChanged()
            return acquired
        }
        // A session that is already terminal is not overwritten, for example READY or PLAYING set
        // elsewhere. The call reports false even if it claimed the slot.
        if (isTerminalForPreparation(session.status)) {
            deleteOutputQuietly(output)
            if (acquired) sendStateChanged()
            return false
        }
        // The claim was lost to another thread, which writes its own state. The broadcast lets
        // listeners read the latest stored state.
        if (!acquired) {
            sendStateChanged()
            return false
        }
        val now = System.currentTimeMillis()
        // A blank phase falls back to the last stage. For example, phase "" while the stage is
        // "voice" records "voice" as both prepStage and failurePhase.
        val failurePhase = phase.takeIf { it.isNotBlank() } ?: currentStage.get()
        store.upsert(
            session.copy(
                status = DreamSessionStatus.FAILED,
                audioPath = "",
                error = message,
                preparedAtMillis = 0L,
                prepStartedAtMillis = session.prepStartedAtMillis.takeIf { it > 0L } ?: prepStartTime,
                prepEndedAtMillis = now,
                prepStage = failurePhase,
                failurePhase = failurePhase,
                providerError = providerError,
                audioFileBytes = 0L
            )
        )
        // A FAILED session needs no further recovery, so its alarm is removed.
        SimpleClock(applicationContext).cancelDreamRecoveryAlarm(sessionId)
        sendStateChanged()
        return true
    }

    /**
     * Sleeps until the absolute deadline and then records a prepare_timeout failure unless a
     * terminal state was already claimed. Setting preparationAborted makes the pipeline's next
     * deadline check throw.
     */
    private fun startPreparationTimeoutWatchdog(
        preparationAborted: AtomicBoolean,
        terminalRecorded: AtomicBoolean,
        currentStage: AtomicReference<String>,
        lastProviderError: AtomicReference<String>,
        currentOutputFile: AtomicReference<File?>,
        store: DreamSessionStore,
        sessionId: String,
        prepStartTime: Long,
        deadlineMillis: Long,
        totalTimeoutMillis: Long
    ): Thread {
        val thread = Thread({
            // A deadline already past gives a wait of 0, so the timeout fires at once.
            val waitMillis = (deadlineMillis - System.currentTimeMillis()).coerceAtLeast(0L)
            try {
                Thread.sleep(waitMillis)
            } catch (_: InterruptedException) {
                // An interrupt means the run finished or was cancelled, so the thread exits
                // without recording anything.
                return@Thread
            }
            if (terminalRecorded.get()) return@Thread
            val message = "prepare_timeout: exceeded ${totalTimeoutMillis}ms stage=${currentStage.get()}"
            markTerminalFailureOnce(
                preparationAborted = preparationAborted,
                terminalRecorded = terminalRecorded,
                store = store,
                sessionId = sessionId,
                prepStartTime = prepStartTime,
                currentStage = currentStage,
                message = message,
                phase = "prepare_timeout",
                providerError = lastProviderError.get(),
                output = currentOutputFile.get()
            )
        }, "ChenhuaDreamPrepareTimeout")
        // A daemon thread does not keep the process alive after the worker is gone.
        thread.isDaemon = true
        thread.start()
        return thread
    }

    /**
     * On Android Q and later the foreground service types are declared with the start. Older
     * versions use the two-argument form.
     */
    private fun startForegroundNotification() {
        val notification = buildForegroundNotification()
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

    private fun buildForegroundNotification(): Notification {
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent. FLAG_IMMUTABLE is
        // required for PendingIntents on recent Android versions.
        val openAppIntent = PendingIntent.getActivity(
            this, 0, Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_launcher_foreground)
            .setContentTitle("晚梦准备中")
            .setContentText("正在准备睡前声音…")
            .setContentIntent(openAppIntent)
            .setOngoing(true).setPriority(NotificationCompat.PRIORITY_LOW).build()
    }

    /**
     * Notification channels exist only from Android O, so earlier versions skip creation and the
     * builder's channel id is ignored there.
     */
    private fun createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // IMPORTANCE_LOW together with PRIORITY_LOW in the builder keeps the ongoing
            // notification quiet.
            val ch = NotificationChannel(CHANNEL_ID, "晚梦准备", NotificationManager.IMPORTANCE_LOW)
            ch.description = "晚梦音频准备通知"
            getSystemService(NotificationManager::class.java).createNotificationChannel(ch)
        }
    }

    /**
     * Set by acquireWakeLock and cleared by releaseWakeLock. It is shared between the run's
     * finally block, duplicate recovery starts and onDestroy.
     */
    private var wakeLock: PowerManager.WakeLock? = null

    private fun acquireWakeLock() {
        // A lock still held is kept, so a second acquire does not leave it unreleased.
        if (wakeLock?.isHeld == true) return
        val pm = getSystemService(Context.POWER_SERVICE) as PowerManager
        // The lock is not reference counted, so a single release frees it. The 15-minute timeout
        // ends it even if no release runs.
        wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "ChenhuaVoice:DreamPrepWakeLock").apply {
            setReferenceCounted(false)
            acquire(WAKE_LOCK_TIMEOUT_MS)
        }
    }

    private fun releaseWakeLock() {
        try { wakeLock?.let { if (it.isHeld) it.release() } } catch (_: Exception) {}
        wakeLock = null
    }

    /**
     * Example: a start at T with a target at T+10 min gives min(T+12 min, T+9 min 40 s) = T+9 min
     * 40 s. A target at T+5 s gives T-15 s, raised to T+1 ms. A target of 0 gives T+5 min.
     */
    private fun computePreparationDeadlineMillis(prepStartTime: Long, targetPlaybackMillis: Long): Long {
        val maxDeadline = prepStartTime + DREAM_PREPARATION_MAX_TIMEOUT_MS
        return if (targetPlaybackMillis <= 0L) {
            prepStartTime + DREAM_PREPARATION_TOTAL_TIMEOUT_MS
        } else {
            min(maxDeadline, targetPlaybackMillis - DREAM_PREPARATION_PLAYBACK_GUARD_MS)
                .coerceAtLeast(prepStartTime + 1L)
        }
    }

    /**
     * Reuses a job recorded on the session only when its type is dream_package. Otherwise it
     * submits a new package job and records the returned id, type and submit time on the session
     * before returning.
     */
    private fun ensureDreamPackageHandoff(
        sessionId: String,
        dreamStore: DreamSessionStore,
        cloudProvider: DreamCloudContentProvider,
        dreamConfig: DreamConfig,
        profileId: String,
        targetPlaybackMillis: Long,
        voicePreset: VoicePreset,
        deadline: GenerationDeadline,
        trace: GenerationTrace?,
        expectScriptJobHandoff: Boolean
    ): CloudScriptJobHandoff {
        val existingJobId = waitForScriptJobHandoff(sessionId, dreamStore, deadline, expectScriptJobHandoff)
        val existingSession = dreamStore.findBySessionId(sessionId)
        val existingJobType = existingSession?.scriptJobType.orEmpty()
        if (existingJobId.isNotBlank() && existingJobType == "dream_package") {
            Log.d(TAG, "DreamPreparation using package handoff sessionId=$sessionId jobId=$existingJobId")
            return CloudScriptJobHandoff(
                jobId = existingJobId,
                jobType = existingJobType,
                submittedAtMillis = existingSession?.scriptJobSubmittedAtMillis ?: 0L
            )
        }
        if (existingJobId.isNotBlank()) {
            Log.w(TAG, "DreamPreparation ignoring non-package handoff sessionId=$sessionId jobId=$existingJobId type=$existingJobType")
        }

        trace?.appendPhase("dream_package_submit_start", "sessionId=$sessionId")
        val handoff = cloudProvider.submitDreamPackageJob(
            dreamConfig = dreamConfig,
            profileId = profileId,
            targetPlaybackMillis = targetPlaybackMillis,
            voicePreset = voicePreset,
            includeNetworkContext = true,
            deadline = deadline,
            trace = trace
        ) ?: throw IllegalStateException("dream_package_handoff_unavailable")

        // Missing or terminal sessions throw prepare_timeout errors, so the failure phase becomes
        // prepare_timeout even though the deadline was not reached.
        val latest = dreamStore.findBySessionId(sessionId)
            ?: throw PreparationTimeoutException(
                "prepare_timeout: dream session missing during package submit"
            )
        if (isTerminalForPreparation(latest.status)) {
            throw PreparationTimeoutException(
                "prepare_timeout: dream session terminal during package submit"
            )
        }
        // Recording the job lets a later recovery run find it in waitForScriptJobHandoff and reuse
        // it instead of submitting again.
        dreamStore.upsert(
            latest.copy(
                prepStage = "package_submitted",
                providerError = "",
                scriptJobId = handoff.jobId,
                scriptJobType = handoff.jobType,
                scriptJobSubmittedAtMillis = handoff.submittedAtMillis
            )
        )
        sendBroadcast(Intent(ACTION_DREAM_STATE_CHANGED).setPackage(packageName))
        trace?.appendPhase("dream_package_submitted", "jobId=${handoff.jobId}")
        Log.d(TAG, "Dream package submitted by preparation service sessionId=$sessionId jobId=${handoff.jobId}")
        return handoff
    }

    /**
     * Returns an empty string for a missing or terminal session, so a job on a finished session is
     * never reused. Whitespace around the stored id is trimmed.
     */
    private fun currentJobId(dreamStore: DreamSessionStore, sessionId: String): String {
        val latest = dreamStore.findBySessionId(sessionId) ?: return ""
        if (isTerminalForPreparation(latest.status)) return ""
        return latest.scriptJobId.trim()
    }

    /**
     * A job already on the session returns at once. Otherwise, when a handoff is expected, the
     * session is polled every 250 ms for up to 8 s, about 32 polls, before an empty result makes
     * the caller submit the job itself.
     */
    private fun waitForScriptJobHandoff(
        sessionId: String,
        dreamStore: DreamSessionStore,
        deadline: GenerationDeadline,
        expectScriptJobHandoff: Boolean
    ): String {
        val initialJobId = currentJobId(dreamStore, sessionId)
        if (initialJobId.isNotBlank()) {
            Log.d(TAG, "DreamPreparation using existing script handoff jobId=$initialJobId sessionId=$sessionId")
            return initialJobId
        }

        if (!expectScriptJobHandoff) return ""

        val waitUntil = System.currentTimeMillis() + SCRIPT_HANDOFF_WAIT_MS
        Log.d(TAG, "DreamPreparation waiting for script handoff sessionId=$sessionId waitMs=$SCRIPT_HANDOFF_WAIT_MS")
        while (System.currentTimeMillis() < waitUntil) {
            // The preparation deadline, or an abort by the watchdog, ends the wait early by
            // throwing.
            deadline.throwIfExceeded("dream_script_handoff_wait")
            val jobId = currentJobId(dreamStore, sessionId)
            if (jobId.isNotBlank()) {
                Log.d(TAG, "DreamPreparation received script handoff jobId=$jobId sessionId=$sessionId")
                return jobId
            }
            try {
                Thread.sleep(SCRIPT_HANDOFF_POLL_INTERVAL_MS)
            } catch (_: InterruptedException) {
                // The interrupt flag is restored for later code on this thread, and the empty
                // result sends the caller to its own submit.
                Thread.currentThread().interrupt()
                return ""
            }
        }

        // One last read after the loop catches a handoff written during the final sleep.
        val lastJobId = currentJobId(dreamStore, sessionId)
        if (lastJobId.isBlank()) {
            Log.w(TAG, "DreamPreparation script handoff not ready, falling back to service submit sessionId=$sessionId")
        }
        return lastJobId
    }

    /**
     * Like wakeLock, shared across the run, duplicate recovery starts and onDestroy. The field is
     * set even when acquire threw.
     */
    private var wifiLock: WifiManager.WifiLock? = null

    private fun acquireWifiLock() {
        if (wifiLock?.isHeld == true) return
        // A missing WifiManager skips the lock without failing the start.
        val wm = applicationContext.getSystemService(WIFI_SERVICE) as? WifiManager ?: return
        val lock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "ChenhuaVoice:DreamPrepWifiLock")
        // Not reference counted, so the single release in releaseWifiLock frees it however many
        // starts reached acquire.
        lock.setReferenceCounted(false)
        try {
            lock.acquire()
            Log.d(TAG, "Dream preparation wifi lock acquired")
        } catch (e: Exception) {
            Log.w(TAG, "Dream preparation wifi lock acquire failed: ${e.message}")
        }
        wifiLock = lock
    }

    private fun releaseWifiLock() {
        try {
            wifiLock?.let {
                if (it.isHeld) {
                    it.release()
                    Log.d(TAG, "Dream preparation wifi lock released")
                }
            }
        } catch (_: Exception) {}
        wifiLock = null
    }

    /**
     * Restarts a queued recovery start as a new service start flagged as recovery. Blank sessions
     * and starts without a playback target are dropped. If the start call throws, a recovery alarm
     * for the same session and target is scheduled instead.
     */
    private fun restartAfterRecoveryCancellation(restart: DreamRecoveryRestart) {
        if (restart.sessionId.isBlank() || restart.targetPlaybackMillis <= 0L) return
        val intent = Intent(applicationContext, DreamPreparationService::class.java).apply {
            putExtra(EXTRA_SESSION_ID, restart.sessionId)
            putExtra(EXTRA_TARGET_PLAYBACK_TIME, restart.targetPlaybackMillis)
            putExtra(EXTRA_EXPECT_SCRIPT_JOB_HANDOFF, restart.expectScriptJobHandoff)
            putExtra(EXTRA_RECOVERY_START, true)
        }
        try {
            // From Android O a service started in the background must go through
            // startForegroundService, which onStartCommand satisfies by calling startForeground.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(intent)
            } else {
                startService(intent)
            }
            Log.d(TAG, "DreamPreparationService recovery restarted after cancellation sessionId=${restart.sessionId}")
        } catch (e: Exception) {
            Log.w(TAG, "DreamPreparationService recovery restart failed sessionId=${restart.sessionId} error=${e.message}")
            SimpleClock(applicationContext).scheduleDreamRecoveryAlarm(
                restart.sessionId,
                restart.targetPlaybackMillis
            )
        }
    }

    /**
     * Five statuses end preparation, and PREPARING is not among them. A null status counts as not
     * terminal.
     */
    private fun isTerminalForPreparation(status: DreamSessionStatus?): Boolean {
        return status == DreamSessionStatus.FAILED ||
            status == DreamSessionStatus.READY ||
            status == DreamSessionStatus.PLAYING ||
            status == DreamSessionStatus.PLAYED ||
            status == DreamSessionStatus.EXPIRED
    }

    /**
     * A label containing the first marker maps to mixing, one containing the second maps to
     * finish, and every other label maps to voice. The first marker is checked first.
     */
    private fun stageForDreamProgress(label: String): String {
        return when {
            label.contains("混合") -> "mixing"
            label.contains("保存") -> "finish"
            else -> "voice"
        }
    }

    private fun failurePhaseForDreamPreparation(
        message: String,
        exception: Exception,
        currentStage: String
    ): String {
        return when {
            // Timeout checks come first, so a timeout message wins over the stage. For example,
            // "dream_package_missing_tts_parts:1" during stage script gives "script", and a blank
            // stage gives "failed".
            exception is PreparationTimeoutException || message.startsWith("prepare_timeout") -> "prepare_timeout"
            message.startsWith("prepared_audio_invalid") -> "prepared_audio_invalid"
            else -> currentStage.ifBlank { "failed" }
        }
    }

    private fun sha256(value: String): String {
        val digest = MessageDigest.getInstance("SHA-256").digest(value.toByteArray(Charsets.UTF_8))
        // Each byte is printed as two lowercase hex digits, so the result is always 64 characters
        // long.
        return digest.joinToString(separator = "") { byte -> "%02x".format(byte) }
    }

    /**
     * Serves audio bytes taken from the cloud package, keyed by part index. Synthesis is only a
     * lookup, with a deadline check before each one.
     */
    private class PrecomputedDreamVoicePartSynthesizer(
        private val partsBySegment: Map<Int, ByteArray>
    ) : VoicePartSynthesizer {
        override fun synthesizeSegment(
            text: String,
            segmentNumber: Int,
            deadline: GenerationDeadline
        ): ByteArray {
            deadline.throwIfExceeded(phase = "dream_package_tts_part_$segmentNumber")
            // A segment number without a matching part throws, and the exception's message becomes
            // the session's FAILED error.
            return partsBySegment[segmentNumber]
                ?: throw IllegalStateException("dream_package_missing_tts_part_$segmentNumber")
        }
    }

    companion object {
        const val TAG = "MorningTalk"
        const val CHANNEL_ID = "chenhua_dream_preparation"
        const val NOTIFICATION_ID = 20
        /**
         * Caps each wake lock acquisition at 15 minutes, longer than the 12-minute maximum
         * preparation window.
         */
        const val WAKE_LOCK_TIMEOUT_MS = 15L * 60L * 1000L  // 15 minutes
        /**
         * Preparation window used when no playback target is given.
         */
        const val DREAM_PREPARATION_TOTAL_TIMEOUT_MS = 5L * 60L * 1000L
        /**
         * Upper bound on the window when a target is given, however far away the target is.
         */
        const val DREAM_PREPARATION_MAX_TIMEOUT_MS = 12L * 60L * 1000L
        /**
         * The deadline is set this far before the playback target, so preparation should end
         * before playback begins.
         */
        const val DREAM_PREPARATION_PLAYBACK_GUARD_MS = 20L * 1000L
        /**
         * Minimum number of package TTS parts needed to accept a cloud script.
         */
        const val REQUIRED_DREAM_PACKAGE_TTS_PARTS = 2
        /**
         * The handoff wait is bounded by this time and by the preparation deadline.
         */
        const val SCRIPT_HANDOFF_WAIT_MS = 8_000L
        const val SCRIPT_HANDOFF_POLL_INTERVAL_MS = 250L
        const val ACTION_DREAM_STATE_CHANGED = "cn.alravio.chenhua.DREAM_STATE_CHANGED"

        const val EXTRA_SESSION_ID = "cn.alravio.chenhua.extra.DREAM_SESSION_ID"
        const val EXTRA_TARGET_PLAYBACK_TIME = "cn.alravio.chenhua.extra.DREAM_TARGET_PLAYBACK_TIME"
        const val EXTRA_EXPECT_SCRIPT_JOB_HANDOFF = "cn.alravio.chenhua.extra.DREAM_EXPECT_SCRIPT_JOB_HANDOFF"
        const val EXTRA_RECOVERY_START = "cn.alravio.chenhua.extra.DREAM_PREPARE_RECOVERY_START"
    }
}

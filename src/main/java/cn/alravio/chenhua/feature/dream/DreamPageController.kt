/*
 * Drives the dream page of an activity by reading the most recent session from DreamSessionStore
 * and turning it into status text, a preparation bar, action buttons and a config panel. render()
 * is the central pass. The button handlers, cancellation and config choices all change the store,
 * the playback service or the stored config, then call render() again to redraw. A second source
 * of truth is the "chenhua_playback" preferences read by activeDreamPlaybackRunId(): when they
 * report an active dream run whose id matches the latest session, the page treats that session as
 * PLAYING whatever its stored status. setupButtons() attaches the page listeners, and render() can
 * be called any number of times afterwards.
 */
package cn.alravio.chenhua.feature.dream

import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import cn.alravio.chenhua.ChenhuaChoiceSheet
import cn.alravio.chenhua.ChenhuaPlaybackService
import cn.alravio.chenhua.ChoiceSheetItem
import cn.alravio.chenhua.DreamPreparationService
import cn.alravio.chenhua.R
import cn.alravio.chenhua.SimpleClock
import cn.alravio.chenhua.catalog.DreamBgmCatalog
import cn.alravio.chenhua.catalog.DreamScriptProfileCatalog
import cn.alravio.chenhua.catalog.DreamVoiceCatalog
import cn.alravio.chenhua.data.dream.DreamConfigJson
import cn.alravio.chenhua.data.dream.DreamConfigStore
import cn.alravio.chenhua.data.session.DreamSessionState
import cn.alravio.chenhua.data.session.DreamSessionStatus
import cn.alravio.chenhua.data.session.DreamSessionStore
import cn.alravio.chenhua.design.ChenhuaMotion
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/**
 * Keeps no view fields. Every method finds its views through activity by id at call time, so the
 * activity's layout must contain every id used here.
 */
class DreamPageController(
    private val activity: AppCompatActivity,
    private val entryController: DreamEntryController,
    private val sessionStore: DreamSessionStore,
    private val callbacks: Callbacks
) {
    /**
     * Hooks supplied by the host. isDreamTabActive gates the delayed return after playback, and
     * the two preview hooks are handed to the background music choice sheet.
     */
    interface Callbacks {
        fun isDreamTabActive(): Boolean
        fun stopPreview()
        fun toggleDreamBgmPreview(index: Int, assetPath: String): Boolean
    }

    private companion object {
        const val TAG = "MorningTalk"
        /**
         * Used both in render() to drop a finished session and in scheduleDreamPlayedReturn() to
         * time the fade, so both places agree on the same moment.
         */
        const val DREAM_PLAYED_RETURN_DELAY_MS = 1600L
    }

    /**
     * The listeners read the latest session when they are clicked, not when they are attached, so
     * they stay correct after the store changes.
     */
    fun setupButtons() {
        val btnDream10min = activity.findViewById<View>(R.id.btnDreamPage10min)
        val btnDream30min = activity.findViewById<View>(R.id.btnDreamPage30min)
        val btnDreamPlayNow = activity.findViewById<TextView>(R.id.btnDreamPlayNow)
        val btnDreamCancel = activity.findViewById<TextView>(R.id.btnDreamCancelSession)
        val uiHandler = Handler(Looper.getMainLooper())

        // Disables the tapped button for 3 seconds so repeated taps don't schedule several
        // sessions. The toast depends only on whether startSession returned a session already in
        // PREPARING.
        fun launchSession(minutes: Int, label: String, button: View) {
            button.isEnabled = false
            val session = entryController.startSession(minutes)
            if (session.status == DreamSessionStatus.PREPARING) {
                Toast.makeText(activity, "晚梦已安排，约 $label 分钟后开始", Toast.LENGTH_SHORT).show()
            } else {
                Toast.makeText(activity, "晚梦暂时无法安排", Toast.LENGTH_SHORT).show()
            }
            render()
            // Re-enabled on the main looper whatever the outcome, including the failure toast.
            uiHandler.postDelayed({ button.isEnabled = true }, 3000L)
        }

        btnDream10min.setOnClickListener { launchSession(10, "10", btnDream10min) }
        btnDream30min.setOnClickListener { launchSession(30, "30", btnDream30min) }
        // The order of checks matters. A matching active run is tested first, so the button stops
        // playback even while the stored status still says READY. Example: stored READY, but the
        // preferences report dream run id equal to this session's id, so the first branch stops
        // playback.
        btnDreamPlayNow.setOnClickListener {
            val current = sessionStore.loadRecent(1).firstOrNull()
            val activeDreamRunId = activeDreamPlaybackRunId()
            if (activeDreamRunId.isNotBlank() && current?.sessionId == activeDreamRunId) {
                stopDreamPlayback()
            } else if (current?.status == DreamSessionStatus.READY) {
                startDreamPlaybackNow(current)
            } else if (current?.status == DreamSessionStatus.PLAYING) {
                stopDreamPlayback()
            } else {
                Toast.makeText(activity, "晚梦还在准备中", Toast.LENGTH_SHORT).show()
            }
        }
        // Cancelling is allowed for CREATED, PREPARING or READY sessions, and for any session that
        // is playing by status or by active run id. PLAYED, FAILED and EXPIRED only get the
        // "nothing to cancel" toast.
        btnDreamCancel.setOnClickListener {
            val current = sessionStore.loadRecent(1).firstOrNull()
            val activeDreamRunId = activeDreamPlaybackRunId()
            // When true, cancelDreamSession also sends the stop intent to the playback service.
            val shouldStopPlayback = current != null && (current.status == DreamSessionStatus.PLAYING || current.sessionId == activeDreamRunId)
            if (current != null && (shouldStopPlayback || current.status in listOf(DreamSessionStatus.CREATED, DreamSessionStatus.PREPARING, DreamSessionStatus.READY))) {
                cancelDreamSession(current, shouldStopPlayback)
            } else {
                Toast.makeText(activity, "当前没有可取消的晚梦", Toast.LENGTH_SHORT).show()
            }
        }

        listOf(btnDream10min, btnDream30min, btnDreamPlayNow, btnDreamCancel).forEach { ChenhuaMotion.applyPressFeedback(it) }
    }

    /**
     * The debug card appears only when the API key card is visible and the internal flag is on.
     * Its listeners are attached only in that case. Unlike the page buttons, they neither disable
     * themselves nor call render().
     */
    fun renderDebugSection() {
        val cardDreamDebug = activity.findViewById<View>(R.id.cardDreamDebug)
        val btnDream10min = activity.findViewById<View>(R.id.btnDream10min)
        val btnDream30min = activity.findViewById<View>(R.id.btnDream30min)
        val btnDream1min = activity.findViewById<View>(R.id.btnDream1min)
        val cardApiKey = activity.findViewById<View>(R.id.cardApiKey)
        // Visibility is recomputed on every call, so turning the flag off hides the card on the
        // next call.
        cardDreamDebug.visibility = if (cardApiKey.visibility == View.VISIBLE && isDreamDebugVisible()) View.VISIBLE else View.GONE

        if (cardDreamDebug.visibility != View.VISIBLE) return
        renderDebugConfig()
        btnDream10min.setOnClickListener {
            entryController.startSession(10)
            Toast.makeText(activity, "晚梦已安排，约 10 分钟后开始", Toast.LENGTH_SHORT).show()
        }
        btnDream30min.setOnClickListener {
            entryController.startSession(30)
            Toast.makeText(activity, "晚梦已安排，约 30 分钟后开始", Toast.LENGTH_SHORT).show()
        }
        // The 1-minute button is made visible here because it exists only for the debug path.
        btnDream1min.visibility = View.VISIBLE
        btnDream1min.setOnClickListener {
            entryController.startSession(1)
            Toast.makeText(activity, "晚梦已安排，约 1 分钟后开始", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Expired sessions are marked before the latest one is loaded, so the page never shows a
     * session the store would already treat as expired.
     */
    fun render() {
        sessionStore.markExpiredOlderThan(System.currentTimeMillis())
        var current = sessionStore.loadRecent(1).firstOrNull()
        val nowMillis = System.currentTimeMillis()
        // A finished session stays on screen until 1600 ms after its recorded end, then the page
        // falls back to the idle state. A session with no end time (0) is never dropped here, so
        // no return is scheduled for it.
        if (current?.status == DreamSessionStatus.PLAYED && current.playbackEndedAtMillis > 0L && nowMillis - current.playbackEndedAtMillis >= DREAM_PLAYED_RETURN_DELAY_MS) {
            current = null
        }
        // A session cancelled by cancelDreamSession is marked EXPIRED with this error text.
        // Treating it as absent sends the page straight back to the idle state.
        if (current?.status == DreamSessionStatus.EXPIRED && current.error == "cancelled") {
            current = null
        }
        // The playback preferences win over the store. The copy keeps a real start time when one
        // exists and uses the current time otherwise, so the PLAYING view always has a positive
        // start.
        val activeDreamRunId = activeDreamPlaybackRunId()
        if (activeDreamRunId.isNotBlank() && current?.sessionId == activeDreamRunId) {
            current = current?.copy(
                status = DreamSessionStatus.PLAYING,
                playbackStartedAtMillis = current.playbackStartedAtMillis.takeIf { it > 0L } ?: nowMillis
            )
        }
        val statusTitle = activity.findViewById<TextView>(R.id.tvDreamPageStatusTitle)
        val statusSubtitle = activity.findViewById<TextView>(R.id.tvDreamPageStatusSubtitle)
        val statusPlayedInfo = activity.findViewById<TextView>(R.id.tvDreamPageStatusPlayedInfo)
        val sessionSummary = activity.findViewById<TextView>(R.id.tvDreamPageSessionSummary)
        val frameDreamPageActions = activity.findViewById<View>(R.id.frameDreamPageActions)
        val frameDreamPageConfig = activity.findViewById<View>(R.id.frameDreamPageConfig)
        val layoutDreamPreparing = activity.findViewById<LinearLayout>(R.id.layoutDreamPreparing)
        val preparingStep = activity.findViewById<TextView>(R.id.tvDreamPreparingStep)
        val layoutDreamReady = activity.findViewById<LinearLayout>(R.id.layoutDreamReady)
        val readyRemaining = activity.findViewById<TextView>(R.id.tvDreamReadyRemaining)
        val root = activity.findViewById<ViewGroup>(R.id.dreamPageRoot)

        // The transition starts before any visibility change so the changes animate. Both
        // sub-layouts are hidden first and only the matching branch shows one again.
        ChenhuaMotion.beginDelayedTransition(root)
        layoutDreamPreparing.visibility = View.GONE
        layoutDreamReady.visibility = View.GONE

        // PLAYED is not counted as a session in progress. While the finished message shows, the
        // actions frame and an editable config panel come back.
        val hasSession = current?.status in listOf(DreamSessionStatus.CREATED, DreamSessionStatus.PREPARING, DreamSessionStatus.READY, DreamSessionStatus.PLAYING)
        when (current?.status) {
            null, DreamSessionStatus.FAILED, DreamSessionStatus.EXPIRED -> {
                statusTitle.text = "准备今晚晚梦"
                statusSubtitle.text = "选择今晚从什么时候结束"
                statusPlayedInfo.visibility = View.GONE
            }
            DreamSessionStatus.CREATED -> {
                statusTitle.text = "晚梦已安排"
                statusSubtitle.text = "${formatDreamPlaybackTime(current.targetPlaybackMillis)}，晚梦会开始"
                statusPlayedInfo.visibility = View.VISIBLE
                statusPlayedInfo.text = "准备中"
                layoutDreamPreparing.visibility = View.VISIBLE
                preparingStep.text = "整理这一段晚梦…"
                // The progress fractions are fixed per status (0.32 while CREATED, 0.62 while
                // PREPARING) and do not reflect real preparation progress.
                setDreamPrepProgress(0.32f)
            }
            DreamSessionStatus.PREPARING -> {
                statusTitle.text = "晚梦已安排"
                statusSubtitle.text = "${formatDreamPlaybackTime(current.targetPlaybackMillis)}，晚梦会开始"
                statusPlayedInfo.visibility = View.VISIBLE
                statusPlayedInfo.text = "准备中"
                layoutDreamPreparing.visibility = View.VISIBLE
                preparingStep.text = "让声音和背景合在一起…"
                setDreamPrepProgress(0.62f)
            }
            DreamSessionStatus.READY -> {
                statusTitle.text = "晚梦已准备"
                statusSubtitle.text = "${formatDreamPlaybackTime(current.targetPlaybackMillis)}，晚梦会开始"
                statusPlayedInfo.visibility = View.VISIBLE
                statusPlayedInfo.text = "已准备"
                layoutDreamReady.visibility = View.VISIBLE
                // The remaining time is computed only at render time and does not tick between
                // renders.
                readyRemaining.text = formatDreamRemaining(current.targetPlaybackMillis)
            }
            DreamSessionStatus.PLAYING -> {
                statusTitle.text = "正在播放晚梦"
                statusSubtitle.text = "声音把今天的重量放低"
                statusPlayedInfo.visibility = View.VISIBLE
                statusPlayedInfo.text = "播放中"
            }
            DreamSessionStatus.PLAYED -> {
                statusTitle.text = "这一段已经落下"
                statusPlayedInfo.visibility = View.GONE
                statusSubtitle.text = "已保存到回顾"
                // Each render in this state posts its own delayed check. Each check re-reads the
                // store before acting, so a check for a session that has been replaced does
                // nothing.
                if (current.playbackEndedAtMillis > 0L) scheduleDreamPlayedReturn(current)
            }
        }

        if (hasSession && current != null) {
            sessionSummary.text = buildDreamSessionSummary(current)
            sessionSummary.visibility = View.VISIBLE
        } else {
            sessionSummary.visibility = View.GONE
        }

        // The start buttons are hidden while a session is in progress. The config panel is hidden
        // only during playback, and otherwise it is locked and shows the session's own config.
        frameDreamPageActions.visibility = if (hasSession) View.GONE else View.VISIBLE
        frameDreamPageConfig.visibility = if (current?.status == DreamSessionStatus.PLAYING) View.GONE else View.VISIBLE
        renderConfig(editable = !hasSession, session = if (hasSession) current else null)
        renderSessionActions(current)
    }

    /**
     * Internal toggle read from the "chenhua_internal" preferences, off unless set.
     */
    private fun isDreamDebugVisible(): Boolean {
        return activity.getSharedPreferences("chenhua_internal", Context.MODE_PRIVATE).getBoolean("dream_internal_enabled", false)
    }

    /**
     * Builds the debug labels from the stored config. An id missing from its catalog falls back to
     * index 0, so this relies on each catalog having at least one entry. A choice saves the config
     * and re-runs this method, which reattaches listeners with fresh indices.
     */
    private fun renderDebugConfig() {
        val configStore = DreamConfigStore(activity)
        var current = configStore.load()
        val debugVoiceValue = activity.findViewById<TextView>(R.id.tvDreamVoiceLabel)
        val debugBgmValue = activity.findViewById<TextView>(R.id.tvDreamBgmLabel)
        val debugProfileValue = activity.findViewById<TextView>(R.id.tvDreamScriptProfileLabel)
        val presets = DreamVoiceCatalog.list()
        val bgmPresets = DreamBgmCatalog.list()
        val profiles = DreamScriptProfileCatalog.list()
        val voiceIndex = presets.indexOfFirst { it.id == current.voiceId }.takeIf { it >= 0 } ?: 0
        val bgmIndex = bgmPresets.indexOfFirst { it.id == current.bgmId }.takeIf { it >= 0 } ?: 0
        val profileIndex = profiles.indexOfFirst { it.id == current.scriptProfileId }.takeIf { it >= 0 } ?: 0
        debugVoiceValue.text = "声音: ${presets[voiceIndex].name}"
        debugBgmValue.text = "背景音乐: ${bgmPresets[bgmIndex].name}"
        debugProfileValue.text = "意向: ${profiles[profileIndex].name}"

        debugVoiceValue.setOnClickListener {
            ChenhuaChoiceSheet.show(activity, "晚梦声音", presets.map { ChoiceSheetItem(it.name, it.description) }, voiceIndex, onSelected = { which ->
                configStore.save(current.copy(voiceId = presets[which].id))
                renderDebugConfig()
            })
        }
        debugBgmValue.setOnClickListener {
            ChenhuaChoiceSheet.show(activity, "背景音乐", bgmPresets.map { ChoiceSheetItem(it.name, it.description) }, bgmIndex, onSelected = { which ->
                configStore.save(current.copy(bgmId = bgmPresets[which].id))
                renderDebugConfig()
            })
        }
        debugProfileValue.setOnClickListener {
            ChenhuaChoiceSheet.show(activity, "梦的方向", profiles.map { ChoiceSheetItem(it.name, it.description) }, profileIndex, onSelected = { which ->
                configStore.save(current.copy(scriptProfileId = profiles[which].id))
                renderDebugConfig()
            })
        }
    }

    /**
     * Starts the playback service in dream mode for this session, passing its target time and
     * using its id as the run id. The playback snapshot is written before the service start. If
     * the start throws, the snapshot is cleared again, a toast is shown and the page is
     * re-rendered from the store.
     */
    private fun startDreamPlaybackNow(session: DreamSessionState) {
        val playbackIntent = Intent(activity, ChenhuaPlaybackService::class.java).apply {
            putExtra("cn.alravio.chenhua.extra.MARK_PLAYED", true)
            putExtra("cn.alravio.chenhua.extra.TARGET_PLAYBACK_TIME", session.targetPlaybackMillis)
            putExtra("cn.alravio.chenhua.extra.PLAYBACK_MODE", "dream")
            putExtra("cn.alravio.chenhua.extra.IS_TEST", false)
            putExtra("cn.alravio.chenhua.extra.RUN_ID", session.sessionId)
        }
        ChenhuaPlaybackService.writePlaybackSnapshot(
            activity,
            true,
            "dream",
            session.targetPlaybackMillis,
            session.sessionId
        )
        try {
            startForegroundServiceSafely(playbackIntent)
            render()
        } catch (e: Exception) {
            Log.e(TAG, "Failed to start dream playback: ${e.message}", e)
            ChenhuaPlaybackService.clearPlaybackSnapshot(activity)
            Toast.makeText(activity, "晚梦暂时无法播放", Toast.LENGTH_SHORT).show()
            render()
        }
    }

    /**
     * Stops through a STOP action intent rather than stopService. Callers that render afterwards
     * pass false so the page is drawn only once.
     */
    private fun stopDreamPlayback(renderAfterStop: Boolean = true) {
        val playbackIntent = Intent(activity, ChenhuaPlaybackService::class.java).apply {
            action = "cn.alravio.chenhua.STOP"
        }
        activity.startService(playbackIntent)
        if (renderAfterStop) render()
    }

    /**
     * Cancels in this order: the dream alarm, then the store record (EXPIRED with "cancelled",
     * which render() treats as idle), then the preparation service, then playback if asked, then a
     * package-only state broadcast. Only after all of these does it show the toast and render
     * once.
     */
    private fun cancelDreamSession(session: DreamSessionState, stopPlayback: Boolean = false) {
        SimpleClock(activity).cancelDreamAlarm()
        sessionStore.upsert(
            session.copy(
                status = DreamSessionStatus.EXPIRED,
                error = "cancelled"
            )
        )
        activity.stopService(Intent(activity, DreamPreparationService::class.java))
        if (stopPlayback) stopDreamPlayback(renderAfterStop = false)
        activity.sendBroadcast(
            Intent("cn.alravio.chenhua.DREAM_STATE_CHANGED")
                .setPackage(activity.packageName)
        )
        Toast.makeText(activity, "已取消本次晚梦", Toast.LENGTH_SHORT).show()
        render()
    }

    /**
     * The delayed check acts only when the tab is still active, the latest session is the same one
     * and it is still PLAYED. It fades the page out, calls render(), which by then is past the
     * delay and drops the session, and fades back in over 240 ms.
     */
    private fun scheduleDreamPlayedReturn(session: DreamSessionState) {
        val elapsedSincePlayed = if (session.playbackEndedAtMillis > 0L) {
            System.currentTimeMillis() - session.playbackEndedAtMillis
        } else {
            // render() schedules this only with a positive end time. If the end time is missing,
            // elapsed counts as zero and the full 1600 ms wait is used.
            0L
        }
        // The fade-back is timed from the recorded end of playback, never sooner than 450 ms.
        // Example: ended 1400 ms ago gives 1600 - 1400 = 200, raised to 450.
        val remaining = (DREAM_PLAYED_RETURN_DELAY_MS - elapsedSincePlayed).coerceAtLeast(450L)
        val root = activity.findViewById<View>(R.id.dreamPageRoot)
        root.postDelayed({
            val latest = sessionStore.loadRecent(1).firstOrNull()
            if (!callbacks.isDreamTabActive() || latest == null || latest.sessionId != session.sessionId) return@postDelayed
            if (latest.status == DreamSessionStatus.PLAYED) {
                root.animate()
                    .alpha(0f)
                    .setDuration(ChenhuaMotion.FADE_DURATION_MS)
                    .setInterpolator(ChenhuaMotion.quickEasing)
                    .withEndAction {
                        render()
                        root.animate()
                            .alpha(1f)
                            .setDuration(240L)
                            .setInterpolator(ChenhuaMotion.standardEasing)
                            .start()
                    }
                    .start()
            }
        }, remaining)
    }

    /**
     * A session's own stored config takes precedence. If the session has none, or its JSON does
     * not parse, the saved config is used instead. Choices always save to the config store, never
     * to the session.
     */
    private fun renderConfig(editable: Boolean = true, session: DreamSessionState? = null) {
        val configStore = DreamConfigStore(activity)
        val current = session?.configJson?.let { DreamConfigJson.fromJson(it) } ?: configStore.load()
        val tvPageConfigTitle = activity.findViewById<TextView>(R.id.tvDreamPageConfigTitle)
        val tvPageVoiceValue = activity.findViewById<TextView>(R.id.tvDreamPageVoiceValue)
        val tvPageBgmValue = activity.findViewById<TextView>(R.id.tvDreamPageBgmValue)
        val tvPageProfileValue = activity.findViewById<TextView>(R.id.tvDreamPageProfileValue)
        val presets = DreamVoiceCatalog.list()
        val bgmPresets = DreamBgmCatalog.list()
        val profiles = DreamScriptProfileCatalog.list()
        val voiceIndex = presets.indexOfFirst { it.id == current.voiceId }.takeIf { it >= 0 } ?: 0
        val bgmIndex = bgmPresets.indexOfFirst { it.id == current.bgmId }.takeIf { it >= 0 } ?: 0
        val profileIndex = profiles.indexOfFirst { it.id == current.scriptProfileId }.takeIf { it >= 0 } ?: 0
        tvPageConfigTitle.text = if (editable) "这一段晚梦" else "本次晚梦"
        tvPageVoiceValue.text = "声音  ${presets[voiceIndex].name}"
        tvPageBgmValue.text = "背景音乐  ${bgmPresets[bgmIndex].name}"
        tvPageProfileValue.text = "梦的方向  ${profiles[profileIndex].name}"
        // Listeners are cleared on every pass so that a locked panel cannot keep a listener from
        // an earlier editable render. Locked rows are dimmed to 0.84 alpha.
        listOf(tvPageVoiceValue, tvPageBgmValue, tvPageProfileValue).forEach {
            it.isClickable = editable
            it.isFocusable = editable
            it.alpha = if (editable) 1f else 0.84f
            it.setOnClickListener(null)
        }
        if (!editable) return

        tvPageVoiceValue.setOnClickListener {
            ChenhuaChoiceSheet.show(activity, "晚梦声音", presets.map { ChoiceSheetItem(it.name, it.description) }, voiceIndex, onSelected = { which ->
                configStore.save(current.copy(voiceId = presets[which].id))
                render()
            })
        }
        tvPageBgmValue.setOnClickListener {
            ChenhuaChoiceSheet.show(
                activity,
                "背景音乐",
                bgmPresets.map { ChoiceSheetItem(it.name, it.description) },
                bgmIndex,
                onSelected = { which ->
                    configStore.save(current.copy(bgmId = bgmPresets[which].id))
                    render()
                },
                onPreview = { which -> callbacks.toggleDreamBgmPreview(which, bgmPresets[which].assetPath) },
                onStopPreview = { callbacks.stopPreview() }
            )
        }
        tvPageProfileValue.setOnClickListener {
            ChenhuaChoiceSheet.show(activity, "梦的方向", profiles.map { ChoiceSheetItem(it.name, it.description) }, profileIndex, onSelected = { which ->
                configStore.save(current.copy(scriptProfileId = profiles[which].id))
                render()
            })
        }
    }

    /**
     * The first branch also catches a READY session that has an active matching run, so it shows
     * "stop" rather than "play now". The cancel button gets a start margin only when the play
     * button sits beside it.
     */
    private fun renderSessionActions(session: DreamSessionState?) {
        val layoutDreamSessionActions = activity.findViewById<LinearLayout>(R.id.layoutDreamSessionActions)
        val btnDreamPlayNow = activity.findViewById<TextView>(R.id.btnDreamPlayNow)
        val btnDreamCancelSession = activity.findViewById<TextView>(R.id.btnDreamCancelSession)
        val activeDreamRunId = activeDreamPlaybackRunId()
        when {
            session != null && (session.status == DreamSessionStatus.PLAYING || activeDreamRunId == session.sessionId) -> {
                layoutDreamSessionActions.visibility = View.VISIBLE
                btnDreamPlayNow.visibility = View.VISIBLE
                btnDreamPlayNow.text = "停止播放"
                btnDreamCancelSession.visibility = View.VISIBLE
                btnDreamCancelSession.text = "取消本次"
                setDreamCancelMargin(showPrimaryAction = true)
            }
            session != null && session.status in listOf(DreamSessionStatus.CREATED, DreamSessionStatus.PREPARING) -> {
                layoutDreamSessionActions.visibility = View.VISIBLE
                btnDreamPlayNow.visibility = View.GONE
                btnDreamCancelSession.visibility = View.VISIBLE
                btnDreamCancelSession.text = "取消本次"
                setDreamCancelMargin(showPrimaryAction = false)
            }
            session?.status == DreamSessionStatus.READY -> {
                layoutDreamSessionActions.visibility = View.VISIBLE
                btnDreamPlayNow.visibility = View.VISIBLE
                btnDreamPlayNow.text = "现在播放"
                btnDreamCancelSession.visibility = View.VISIBLE
                btnDreamCancelSession.text = "取消本次"
                setDreamCancelMargin(showPrimaryAction = true)
            }
            else -> layoutDreamSessionActions.visibility = View.GONE
        }
    }

    /**
     * Returns the run id only while the playback preferences say playback is active and the mode
     * is "dream". Otherwise it returns a blank value, which callers test with isNotBlank or an id
     * comparison.
     */
    private fun activeDreamPlaybackRunId(): String {
        val prefs = activity.getSharedPreferences("chenhua_playback", Context.MODE_PRIVATE)
        return if (prefs.getBoolean("playback_active", false) &&
            (prefs.getString("playback_mode", "") ?: "") == "dream"
        ) {
            prefs.getString("playback_run_id", "").orEmpty()
        } else {
            ""
        }
    }

    /**
     * Before the first layout the track width is still 0. In that case the width is applied in a
     * post to the track, which runs after layout.
     */
    private fun setDreamPrepProgress(progress: Float) {
        val fill = activity.findViewById<View>(R.id.dreamPrepProgressFill)
        val track = fill.parent as? View ?: return
        if (track.width > 0) {
            applyDreamPrepWidth(fill, track, progress)
        } else {
            track.post { applyDreamPrepWidth(fill, track, progress) }
        }
    }

    /**
     * Example: a 300 px track at 0.32 gives 96 px. On a density of 2, the floor is 48 px, so a
     * narrow track never shows a sliver smaller than that.
     */
    private fun applyDreamPrepWidth(fill: View, track: View, progress: Float) {
        val minWidth = dp(24)
        fill.layoutParams = fill.layoutParams.apply {
            width = (track.width * progress).toInt().coerceAtLeast(minWidth)
        }
    }

    /**
     * The cast requires the cancel button's parent to be a LinearLayout. The margin is 10 dp
     * beside a visible play button and 0 when the play button is alone-free, that is, hidden.
     */
    private fun setDreamCancelMargin(showPrimaryAction: Boolean) {
        val btnDreamCancelSession = activity.findViewById<TextView>(R.id.btnDreamCancelSession)
        val params = btnDreamCancelSession.layoutParams as LinearLayout.LayoutParams
        params.marginStart = if (showPrimaryAction) dp(10) else 0
        btnDreamCancelSession.layoutParams = params
    }

    /**
     * Whole minutes are truncated. Example: 125.5 minutes gives "2 hours 5 minutes". 59 seconds
     * truncates to 0, and any past target is clamped to 0, so both give the "about to fall" text.
     */
    private fun formatDreamRemaining(targetPlaybackMillis: Long): String {
        val remaining = ((targetPlaybackMillis - System.currentTimeMillis()) / 60000L).coerceAtLeast(0L)
        return when {
            remaining <= 0L -> "快要落下"
            remaining < 60L -> "还有 $remaining 分钟"
            else -> "还有 ${remaining / 60L} 小时 ${remaining % 60L} 分钟"
        }
    }

    /**
     * A non-positive target yields an empty string, so the status subtitle then starts directly
     * with the comma.
     */
    private fun formatDreamPlaybackTime(targetPlaybackMillis: Long): String {
        if (targetPlaybackMillis <= 0L) return ""
        val calendar = Calendar.getInstance().apply { timeInMillis = targetPlaybackMillis }
        return SimpleDateFormat("HH:mm", Locale.getDefault()).format(calendar.time)
    }

    /**
     * Ids recorded on the session win. A blank id falls back to the session's config JSON, or to
     * the saved config when that JSON does not parse.
     */
    private fun buildDreamSessionSummary(session: DreamSessionState): String {
        val config = DreamConfigJson.fromJson(session.configJson) ?: DreamConfigStore(activity).load()
        val voiceName = DreamVoiceCatalog.find(session.voiceId.ifBlank { config.voiceId }).name
        val bgmName = DreamBgmCatalog.find(session.bgmId.ifBlank { config.bgmId }).name
        val profileName = DreamScriptProfileCatalog.find(session.scriptProfileId.ifBlank { config.scriptProfileId }).name
        return "$voiceName · $bgmName · $profileName"
    }

    /**
     * From API 26 a background start must go through startForegroundService. Earlier versions use
     * a plain startService.
     */
    private fun startForegroundServiceSafely(intent: Intent) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            activity.startForegroundService(intent)
        } else {
            activity.startService(intent)
        }
    }

    /**
     * Converts dp to pixels and truncates toward zero. Example: 10 dp at a density of 2.75 gives
     * 27 px.
     */
    private fun dp(value: Int): Int = (value * activity.resources.displayMetrics.density).toInt()
}

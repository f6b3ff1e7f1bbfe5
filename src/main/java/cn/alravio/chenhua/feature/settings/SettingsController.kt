/*
 * Connects the settings screen's rows and buttons to permission requests, choice sheets and test
 * playback, and repaints their status text from a MorningPrepConfig plus an AutoPlayReadiness
 * snapshot. setup() attaches the click listeners; renderStatus and renderContentSummary are then
 * called by the host whenever state changes. Views are looked up with activity.findViewById each
 * time they are needed rather than kept in fields. Morning voice and morning BGM choices are
 * handed to Callbacks as list indexes, while dream voice and dream BGM are read and written
 * directly through a new DreamConfigStore. Preview start and stop requests from the sheets go back
 * through Callbacks.
 */
package cn.alravio.chenhua.feature.settings

import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.ContextCompat

import cn.alravio.chenhua.AutoPlayReadiness
import cn.alravio.chenhua.ChenhuaChoiceSheet
import cn.alravio.chenhua.ChoiceSheetItem
import cn.alravio.chenhua.DiagnosticUiHelper
import cn.alravio.chenhua.MainActivity
import cn.alravio.chenhua.MorningPrepConfig
import cn.alravio.chenhua.OemAutoStartHelper
import cn.alravio.chenhua.PermissionHelper
import cn.alravio.chenhua.R
import cn.alravio.chenhua.catalog.BgmCatalog
import cn.alravio.chenhua.catalog.DreamBgmCatalog
import cn.alravio.chenhua.catalog.DreamVoiceCatalog
import cn.alravio.chenhua.catalog.VoicePreset
import cn.alravio.chenhua.data.dream.DreamConfigStore
import cn.alravio.chenhua.design.ChenhuaMotion

/**
 * 设置页控制器：绑定设置页交互（权限申请、内容选择、高级设置等）并渲染状态。
 *
 * 控制器通过 [Callbacks] 向上请求 MainActivity 协作。
 */
internal class SettingsController(
    private val activity: MainActivity,
    private val permissionHelper: PermissionHelper,
    private val diagnosticUiHelper: DiagnosticUiHelper,
    private val callbacks: Callbacks
) {

    /**
     * Everything the controller needs from the host: state queries (current config, playback and
     * test status) and actions (scheduling, previews, selection, refreshes). The Boolean from each
     * toggle…Preview method is returned unchanged from the sheet's onPreview lambda.
     */
    interface Callbacks {
        fun currentConfig(): MorningPrepConfig
        fun renderStatus()
        fun isMorningPlaybackActive(): Boolean
        fun stopMorningPlayback()
        fun isTestPlaybackScheduled(): Boolean
        fun cancelTestPlayback()
        fun scheduleTestPlayback()
        fun voicePresets(): List<VoicePreset>
        /** 切换晨话声音预览。 */
        fun toggleMorningVoicePreview(index: Int): Boolean
        fun toggleMorningBgmPreview(index: Int): Boolean
        fun toggleDreamBgmPreview(index: Int, assetPath: String): Boolean
        fun stopPreview()
        /** 用户在弹层中选中某项时调用。 */
        fun selectMorningVoice(index: Int)
        fun selectMorningBgm(index: Int)
        fun refreshSettingsContent()
        fun openCloudGatewaySettings()
        fun openApiKeySettings()
        fun refreshDreamPageIfActive()
    }

    /**
     * Looked up again on every read, so callers always get the view in the activity's current
     * layout.
     */
    val lockscreenStatusView: TextView
        get() = activity.findViewById(R.id.tvLockscreenStatus)

    val systemScheduleStatusView: TextView
        get() = activity.findViewById(R.id.tvSystemScheduleStatus)

    /**
     * Must run after the activity's content view is set, because every non-null findViewById below
     * expects its view to exist. It attaches listeners once; the render methods only change text,
     * colour and visibility, except for the lockscreen row and OEM button, which get their
     * listeners during rendering.
     */
    fun setup() {
        activity.findViewById<View>(R.id.rowPermissionStatus).setOnClickListener {
            // The row only acts while the permission is missing. Once it is granted, tapping it
            // does nothing.
            if (!permissionHelper.isExactAlarmGranted()) {
                permissionHelper.requestExactAlarmPermission()
            }
        }

        activity.findViewById<View>(R.id.rowBatteryStatus).setOnClickListener {
            if (!permissionHelper.isIgnoringBatteryOptimizations()) {
                permissionHelper.requestIgnoreBatteryOptimizations()
            }
        }

        // 通知状态：无权限时申请，否则打开通知设置
        activity.findViewById<TextView>(R.id.tvNotificationStatus).setOnClickListener {
            if (!permissionHelper.hasNotificationPermission()) {
                permissionHelper.requestNotificationPermission()
            } else {
                permissionHelper.openNotificationSettings()
            }
        }

        // 云端中转按钮
        activity.findViewById<TextView>(R.id.btnCloudGatewaySetup).setOnClickListener {
            callbacks.openCloudGatewaySettings()
        }

        // 高级设置按钮
        activity.findViewById<Button>(R.id.btnApiKeyAdvanced).setOnClickListener {
            callbacks.openApiKeySettings()
        }

        // 内容入口（点整行触发）
        activity.findViewById<View>(R.id.rowSettingsMorningVoice).setOnClickListener {
            showMorningVoiceSheet()
        }

        activity.findViewById<View>(R.id.rowSettingsBgm).setOnClickListener {
            showBgmSceneSheet()
        }

        activity.findViewById<View>(R.id.rowSettingsDreamVoice).setOnClickListener {
            showDreamVoiceSheet()
        }

        // 高级诊断折叠/展开
        val advancedToggle = activity.findViewById<LinearLayout>(R.id.layoutAdvancedToggle)
        val advancedArrow = activity.findViewById<TextView>(R.id.tvAdvancedToggle)
        val cardApiKey = activity.findViewById<View>(R.id.cardApiKey)
        val cardDiag = activity.findViewById<View>(R.id.cardTestDiag)
        // The collapse state is not stored anywhere. The API key card's visibility decides it, and
        // the diagnostics card is always set to the same value, so the two cards open and close
        // together.
        advancedToggle.setOnClickListener {
            val isVisible = cardApiKey.visibility == View.VISIBLE
            val root = cardApiKey.parent as? ViewGroup
            // Started before any visibility change, so the change that follows can be animated
            // within the cards' parent.
            ChenhuaMotion.beginDelayedTransition(root)
            if (isVisible) {
                cardApiKey.visibility = View.GONE
                cardDiag.visibility = View.GONE
                advancedArrow.text = activity.getString(R.string.settings_advanced_expand)
            } else {
                cardApiKey.visibility = View.VISIBLE
                cardDiag.visibility = View.VISIBLE
                advancedArrow.text = activity.getString(R.string.settings_advanced_collapse)
            }
        }

        // 功能入口按压反馈
        listOf(
            activity.findViewById(R.id.rowPermissionStatus),
            activity.findViewById(R.id.rowBatteryStatus),
            activity.findViewById(R.id.tvNotificationStatus),
            activity.findViewById(R.id.btnCloudGatewaySetup),
            activity.findViewById(R.id.btnApiKeyAdvanced),
            activity.findViewById(R.id.rowSettingsMorningVoice),
            activity.findViewById(R.id.rowSettingsBgm),
            activity.findViewById(R.id.rowSettingsDreamVoice),
            advancedToggle,
            activity.findViewById<View>(R.id.btnTestTrigger),
            activity.findViewById<View>(R.id.btnCopySummary)
        ).forEach { ChenhuaMotion.applyPressFeedback(it) }

        // 测试触发按钮
        activity.findViewById<Button>(R.id.btnTestTrigger).setOnClickListener {
            // Checks run in priority order. An active playback is stopped first, then a pending
            // test is cancelled. Without exact-alarm permission the status is only re-rendered and
            // nothing is scheduled. Example: playing and a test scheduled both true gives
            // stopMorningPlayback only. This order matches the labels chosen in
            // renderTestTriggerButton.
            if (callbacks.isMorningPlaybackActive()) callbacks.stopMorningPlayback()
            else if (callbacks.isTestPlaybackScheduled()) callbacks.cancelTestPlayback()
            else if (!permissionHelper.isExactAlarmGranted()) callbacks.renderStatus()
            else { callbacks.scheduleTestPlayback() }
        }

        // 复制诊断摘要
        activity.findViewById<Button>(R.id.btnCopySummary).setOnClickListener {
            diagnosticUiHelper.copySummary()
        }

        // The diagnostics helper sets itself up after all the listeners above are attached.
        diagnosticUiHelper.setup()
    }

    /**
     * 渲染设置页所有状态区（系统排期 / 权限 / 电量 / 通知 / OEM / 测试触发按钮 / 锁屏声明）。
     */
    fun renderStatus(config: MorningPrepConfig, readiness: AutoPlayReadiness) {
        // The sections are independent, so their order only affects draw sequence.
        // renderTestTriggerButton queries Callbacks directly instead of using readiness, and
        // renderLockscreenStatus uses config and a live permission check.
        renderSystemScheduleStatus(config, readiness)
        renderPermissionStatus(readiness)
        renderBatteryOptStatus(readiness)
        renderNotificationStatus(readiness)
        renderOemAutoStart(readiness)
        renderTestTriggerButton()
        renderLockscreenStatus(config)
    }

    /** 刷新内容摘要（晨话声音 / 晚梦声音 / 背景音乐 / 自动播放）。 */
    fun renderContentSummary(
        morningVoiceName: String,
        dreamVoiceName: String,
        bgmLabel: String,
        autoPlaySubtitle: String
    ) {
        activity.findViewById<TextView>(R.id.tvSettingsMorningVoice).text = morningVoiceName
        activity.findViewById<TextView>(R.id.tvSettingsDreamVoice).text = dreamVoiceName
        activity.findViewById<TextView>(R.id.tvSettingsBgm).text = bgmLabel
        activity.findViewById<TextView>(R.id.tvSettingsAutoPlaySub).text = autoPlaySubtitle
    }

    // ==================== 内容选择弹层 ====================

    private fun showMorningVoiceSheet() {
        val current = callbacks.currentConfig().voiceId
        val presets = callbacks.voicePresets()
        // indexOfFirst returns -1 when the saved voiceId is not in the preset list;
        // coerceAtLeast(0) then highlights the first preset instead. Example: stored id not found
        // gives -1, which becomes 0.
        val idx = presets.indexOfFirst { it.id == current }.coerceAtLeast(0)
        // onSelected hands over only the position in voicePresets(), so the host must resolve it
        // against the same list. The summary rows are refreshed right after so the new name shows.
        ChenhuaChoiceSheet.show(
            activity = activity,
            title = "晨话声音",
            items = presets.map { ChoiceSheetItem(it.name, it.description) },
            currentIndex = idx,
            onSelected = { selected ->
                callbacks.selectMorningVoice(selected)
                callbacks.refreshSettingsContent()
            },
            onPreview = { selected ->
                callbacks.toggleMorningVoicePreview(selected)
            },
            onStopPreview = {
                callbacks.stopPreview()
            }
        )
    }

    /** 先选晨话或晚梦背景音乐，再打开对应的 BGM 列表。 */
    private fun showBgmSceneSheet() {
        // The two BGM settings come from different places: the dream one from the persisted
        // DreamConfigStore, the morning one from the host's current config. Each catalog's find
        // turns the id into a display name for the subtitles.
        val dreamId = DreamConfigStore(activity).load().bgmId
        val morningId = callbacks.currentConfig().bgmId
        val morningName = BgmCatalog.find(morningId).name
        val dreamName = DreamBgmCatalog.find(dreamId).name
        // currentIndex -1 leaves both scene rows unselected, and no preview hooks are passed, so
        // this sheet only routes to the next one.
        ChenhuaChoiceSheet.show(
            activity = activity,
            title = "背景音乐",
            items = listOf(
                ChoiceSheetItem("晨话背景音乐", morningName),
                ChoiceSheetItem("晚梦背景音乐", dreamName)
            ),
            currentIndex = -1,
            onSelected = { scene ->
                activity.window.decorView.post {
                    // Posted to the decor view so the second sheet opens on a later main-thread
                    // pass, after this sheet's onSelected has returned. Index 0 opens the morning
                    // list; any other index opens the dream list.
                    if (scene == 0) showMorningBgmSheet() else showDreamBgmSheet()
                }
            }
        )
    }

    /**
     * The list shown is BgmCatalog.list(), and selectMorningBgm receives a position in that list,
     * so the host must index the same catalog order.
     */
    private fun showMorningBgmSheet() {
        val presets = BgmCatalog.list()
        val currentId = callbacks.currentConfig().bgmId
        // Same fallback as the voice sheet: an unknown bgmId highlights the first entry.
        val idx = presets.indexOfFirst { it.id == currentId }.coerceAtLeast(0)
        ChenhuaChoiceSheet.show(
            activity = activity,
            title = "晨话背景音乐",
            items = presets.map { ChoiceSheetItem(it.name, it.description) },
            currentIndex = idx,
            onSelected = { selected ->
                callbacks.selectMorningBgm(selected)
                callbacks.refreshSettingsContent()
            },
            onPreview = { selected ->
                callbacks.toggleMorningBgmPreview(selected)
            },
            onStopPreview = {
                callbacks.stopPreview()
            }
        )
    }

    private fun showDreamBgmSheet() {
        // The store and the config snapshot are captured when the sheet opens. Selection later
        // saves that snapshot with only bgmId replaced.
        val store = DreamConfigStore(activity)
        val cfg = store.load()
        val presets = DreamBgmCatalog.list()
        val currentId = cfg.bgmId
        val idx = presets.indexOfFirst { it.id == currentId }.coerceAtLeast(0)
        // On selection, the dream config is saved before both refreshes, so the settings summary
        // and an active dream page read the new bgmId. Preview passes the chosen entry's assetPath
        // along with its index.
        ChenhuaChoiceSheet.show(
            activity = activity,
            title = "晚梦背景音乐",
            items = presets.map { ChoiceSheetItem(it.name, it.description) },
            currentIndex = idx,
            onSelected = { selected ->
                store.save(cfg.copy(bgmId = presets[selected].id))
                callbacks.refreshSettingsContent()
                callbacks.refreshDreamPageIfActive()
            },
            onPreview = { selected ->
                callbacks.toggleDreamBgmPreview(selected, presets[selected].assetPath)
            },
            onStopPreview = {
                callbacks.stopPreview()
            }
        )
    }

    /** 晚梦声音弹层，选中后写入 [DreamConfigStore]。 */
    private fun showDreamVoiceSheet() {
        // Follows the same load, snapshot and save pattern as the dream BGM sheet, but replaces
        // voiceId. No preview hooks are given, so this sheet offers no preview.
        val store = DreamConfigStore(activity)
        val cfg = store.load()
        val presets = DreamVoiceCatalog.list()
        val currentId = cfg.voiceId
        val idx = presets.indexOfFirst { it.id == currentId }.coerceAtLeast(0)
        ChenhuaChoiceSheet.show(
            activity = activity,
            title = "晚梦声音",
            items = presets.map { ChoiceSheetItem(it.name, it.description) },
            currentIndex = idx,
            onSelected = { selected ->
                store.save(cfg.copy(voiceId = presets[selected].id))
                callbacks.refreshSettingsContent()
                callbacks.refreshDreamPageIfActive()
            }
        )
    }

    /**
     * When auto play is off, the row and divider are hidden and the method returns without
     * touching text, colour or listener. When it is on, the state comes from a live
     * canUseFullScreenIntent() check, not from readiness.
     */
    fun renderLockscreenStatus(config: MorningPrepConfig) {
        val tvLockscreenStatus = lockscreenStatusView
        val row = activity.findViewById<View>(R.id.rowLockscreenStatus)
        val divider = activity.findViewById<View>(R.id.dividerLockscreenStatus)
        // 关闭自动播放时隐藏锁屏行
        if (!config.autoPlayEnabled) {
            ChenhuaMotion.setVisible(row, false)
            ChenhuaMotion.setVisible(divider, false)
            return
        }
        ChenhuaMotion.setVisible(row, true)
        ChenhuaMotion.setVisible(divider, true)

        if (permissionHelper.canUseFullScreenIntent()) {
            tvLockscreenStatus.text = "已开启"
            tvLockscreenStatus.setTextColor(
                ContextCompat.getColor(activity, R.color.text_secondary_semantic)
            )
            // 已开启时禁用点击
            row.setOnClickListener(null)
            // View.setOnClickListener marks the view clickable even when given null, so clickable
            // is cleared afterwards. Otherwise the granted row would still respond to touches.
            row.isClickable = false
        } else {
            // 未开启时点击申请全屏通知权限
            tvLockscreenStatus.text = "待开启"
            tvLockscreenStatus.setTextColor(
                ContextCompat.getColor(activity, R.color.status_orange)
            )
            row.setOnClickListener {
                permissionHelper.requestFullScreenIntent()
            }
            row.isClickable = true
        }
        // Shown on every path that reaches here, so the text is visible whenever the row is.
        tvLockscreenStatus.visibility = View.VISIBLE
    }

    /**
     * 「自动播放」行状态：
     * - 已开启且有未来排期：状态良好；
     * - 未开启：尚未开启；
     * - 上次排期失败且有原因：显示原因；
     * - 其余：待设置提示。
     */
    fun renderSystemScheduleStatus(config: MorningPrepConfig, readiness: AutoPlayReadiness) {
        // The branches are checked in order, and the first match returns. Example: auto play on,
        // no future schedule, lastScheduleSuccess false and a blank reason skip the third branch
        // and end at the pending string.
        val tvSystemScheduleStatus = systemScheduleStatusView
        if (config.autoPlayEnabled && readiness.hasFutureSchedule) {
            tvSystemScheduleStatus.text = "状态良好"
            tvSystemScheduleStatus.setTextColor(
                ContextCompat.getColor(activity, R.color.status_success)
            )
            return
        }
        if (!config.autoPlayEnabled) {
            tvSystemScheduleStatus.text = "尚未开启"
            tvSystemScheduleStatus.setTextColor(
                ContextCompat.getColor(activity, R.color.text_secondary_semantic)
            )
            return
        }
        // 自动播放已开启但排期失败：显示上次失败原因
        if (!config.lastScheduleSuccess && config.lastScheduleReason.isNotBlank()) {
            tvSystemScheduleStatus.text = config.lastScheduleReason
            tvSystemScheduleStatus.setTextColor(
                ContextCompat.getColor(activity, R.color.accent)
            )
            return
        }
        // Reached only when auto play is on without a future schedule, and either the last
        // schedule succeeded or its reason is blank.
        tvSystemScheduleStatus.text = activity.getString(R.string.auto_play_pending)
        tvSystemScheduleStatus.setTextColor(
            ContextCompat.getColor(activity, R.color.accent)
        )
    }

    /**
     * The label priority (playing, then test scheduled, then default) matches the click handler in
     * setup, so the text always names the action a tap will take.
     */
    private fun renderTestTriggerButton() {
        val isPlaying = callbacks.isMorningPlaybackActive()
        val isTestScheduled = callbacks.isTestPlaybackScheduled()
        activity.findViewById<Button>(R.id.btnTestTrigger).text = when {
            isPlaying -> activity.getString(R.string.stop_playback)
            isTestScheduled -> activity.getString(R.string.cancel_test_playback)
            else -> activity.getString(R.string.btn_test_trigger)
        }
    }

    /**
     * 已开启用次要文字色（[R.color.text_secondary_semantic]），待开启用强调色（[R.color.accent]）。
     */
    private fun renderPermissionStatus(readiness: AutoPlayReadiness) {
        val tv = activity.findViewById<TextView>(R.id.tvPermissionStatus)
        if (readiness.exactAlarmGranted) {
            tv.text = "已开启"
            tv.setTextColor(
                ContextCompat.getColor(activity, R.color.text_secondary_semantic)
            )
        } else {
            tv.text = "待开启"
            tv.setTextColor(ContextCompat.getColor(activity, R.color.accent))
        }
    }

    /** 同 [renderPermissionStatus]：已允许用次要文字色，待允许用强调色。 */
    private fun renderBatteryOptStatus(readiness: AutoPlayReadiness) {
        val tv = activity.findViewById<TextView>(R.id.tvBatteryOptStatus)
        if (readiness.batteryOptIgnored) {
            tv.text = "已允许"
            tv.setTextColor(
                ContextCompat.getColor(activity, R.color.text_secondary_semantic)
            )
        } else {
            tv.text = "待允许"
            tv.setTextColor(ContextCompat.getColor(activity, R.color.accent))
        }
    }

    private fun renderNotificationStatus(readiness: AutoPlayReadiness) {
        val tv = activity.findViewById<TextView>(R.id.tvNotificationStatus)
        // The view is both a status line and a button. It is visible with the request text only
        // while readiness reports notifications as not granted, and hidden otherwise.
        if (!readiness.notifyGranted) {
            tv.text = activity.getString(R.string.auto_play_need_notify)
            tv.setTextColor(ContextCompat.getColor(activity, R.color.status_orange))
            ChenhuaMotion.setVisible(tv, true)
        } else {
            ChenhuaMotion.setVisible(tv, false)
        }
    }

    private fun renderOemAutoStart(readiness: AutoPlayReadiness) {
        val btn = activity.findViewById<Button>(R.id.btnOemAutoStart)
        // The button appears only on a detected OEM whose auto-start page is not yet marked as
        // opened. The listener and press feedback are attached again on each render that shows it.
        if (OemAutoStartHelper.isOemDetected() && !readiness.oemOpened) {
            ChenhuaMotion.setVisible(btn, true)
            btn.text = activity.getString(R.string.auto_play_oem_pending)
            btn.setOnClickListener {
                // When the guide dialog completes, the full status is re-rendered through the
                // host, which decides whether this button stays visible.
                OemAutoStartHelper.showOemGuideDialog(activity) {
                    callbacks.renderStatus()
                }
            }
            ChenhuaMotion.applyPressFeedback(btn)
        } else {
            ChenhuaMotion.setVisible(btn, false)
        }
    }
}

/*
 * Binds the routine editor screen's views, fills them from the host's current configuration and
 * job state, and turns edits and taps into calls on a host-supplied callback interface. Data flows
 * one way in each direction: render methods pull values through Callbacks and write them to views,
 * while readConfigFromUi copies view contents onto a base config the host passes in. setup() must
 * run once before any render or setter, because most view fields are lateinit and only a few
 * methods check that they are bound. Window insets, the IME and scroll position feed shared flags
 * that decide whether the bottom action footer is shown and how much bottom padding the scroll
 * content reserves.
 */
package cn.alravio.chenhua.feature.routine

import android.graphics.Rect
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SwitchCompat
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.widget.doAfterTextChanged

import cn.alravio.chenhua.MorningPrepConfig
import cn.alravio.chenhua.R
import cn.alravio.chenhua.catalog.BgmCatalog
import cn.alravio.chenhua.catalog.VoicePreset
import cn.alravio.chenhua.design.ChenhuaMotion
import cn.alravio.chenhua.generation.GenerationJob
import cn.alravio.chenhua.generation.GenerationJobStatus
import cn.alravio.chenhua.generation.MorningTalkState
import cn.alravio.chenhua.generation.MorningTalkStatus

import com.google.android.material.chip.Chip

/**
 * Holds no configuration of its own; every render reads fresh values from callbacks, so the host
 * owns the state and is expected to call the render methods again after it changes.
 */
internal class RoutineEditorController(
    private val activity: AppCompatActivity,
    private val callbacks: Callbacks
) {
    /**
     * Host contract: the query methods supply the state shown on screen, and the remaining methods
     * receive user actions. isInitializingEditor lets the host suppress auto-save and city-change
     * handling while views are being filled programmatically.
     */
    interface Callbacks {
        fun currentConfig(): MorningPrepConfig
        fun currentVoicePreset(): VoicePreset
        fun currentJob(): GenerationJob
        fun currentState(): MorningTalkState
        fun hasValidPreparedAudio(): Boolean
        fun hasPreparedAudioAndConfigChanged(): Boolean
        fun isCloudGatewayReady(): Boolean
        fun isExactAlarmGranted(): Boolean
        fun isInitializingEditor(): Boolean
        fun closeRoutineEditor()
        fun openTimePicker()
        fun showVoiceChoiceSheet()
        fun showBgmChoiceSheet()
        fun showStyleChoiceSheet()
        fun showDurationChoiceSheet()
        fun prepareMorningTalk()
        fun startHomePreviewPlayback()
        fun playVoicePreview()
        fun playBgmPreview()
        fun onDetectLocationClicked()
        fun onLocationCityChanged()
        fun autoSaveRoutineEditor()
        fun handleAutoPlayChanged(isChecked: Boolean)
    }

    /**
     * Assigned only in bindViews; touching any of these before setup() throws
     * UninitializedPropertyAccessException, except in the methods that check isInitialized first.
     */
    private lateinit var containerRoutineEditor: View
    private lateinit var scrollRoutineEditor: ScrollView
    private lateinit var contentRoutineEditorScroll: LinearLayout
    private lateinit var editorActionFooter: LinearLayout
    private lateinit var timeDisplayRowEditor: LinearLayout
    private lateinit var tvNextPlayTimeEditor: TextView
    private lateinit var tvNextPlaySubEditor: TextView
    private lateinit var switchAutoPlayEditor: SwitchCompat
    private lateinit var tvEditorScheduleIssue: TextView
    private lateinit var editLocationCityEditor: EditText
    private lateinit var editCustomRequestEditor: EditText
    private lateinit var tvVoiceDescriptionEditor: TextView
    private lateinit var tvEditorVoiceValue: TextView
    private lateinit var tvEditorBgmValue: TextView
    private lateinit var tvEditorStyleValue: TextView
    private lateinit var tvEditorDurationValue: TextView
    private lateinit var btnEditorMainAction: Button
    private lateinit var tvEditorConfigChangedHint: TextView
    private lateinit var tvEditorPreviewWeakLink: TextView
    private lateinit var btnEditorDetectLocation: ImageButton
    private lateinit var btnEditorVoicePreview: TextView
    private lateinit var tvBgmDescriptionEditor: TextView
    private lateinit var btnEditorBgmPreview: TextView
    private lateinit var tvEditorTopicSummary: TextView
    private lateinit var tvEditorAdjustTopics: TextView
    private lateinit var rowEditorTopicSummary: LinearLayout
    private lateinit var containerEditorTopics: LinearLayout
    private lateinit var tvEditorMoreToggle: TextView
    private lateinit var containerEditorMore: LinearLayout
    private lateinit var switchEditorCityAware: SwitchCompat

    /**
     * Set by show() and hide(); also passed to ChenhuaMotion.setVisible in updateBottomSpacing.
     */
    private var routineEditorVisible = false
    /**
     * Footer bottom padding captured from the layout once, so inset updates add to this base
     * instead of stacking on top of earlier insets.
     */
    private var editorActionFooterBaseBottomPadding = 0
    private var routineEditorImeVisible = false
    /**
     * The IME height while the keyboard is open, otherwise the navigation bar height.
     */
    private var routineEditorBottomInset = 0
    /**
     * These three flags are written by renderMainActionButton and the scroll listener, and are
     * combined in shouldShowActionFooter.
     */
    private var editorActionFooterHasContent = true
    private var editorActionFooterRequiresScroll = false
    private var editorActionFooterScrollReady = false

    /**
     * Order matters: setupBottomInsets reads editorActionFooter's padding and setupInteractions
     * attaches listeners to bound views, so bindViews must come first.
     */
    fun setup() {
        bindViews()
        setupBottomInsets()
        setupInteractions()
    }

    /**
     * Safe to call before setup(); returns false until the container is bound.
     */
    fun isVisible(): Boolean = ::containerRoutineEditor.isInitialized && routineEditorVisible

    fun show() {
        routineEditorVisible = true
        ChenhuaMotion.fadeIn(containerRoutineEditor, 10f, 240L)
    }

    fun hide() {
        routineEditorVisible = false
        ChenhuaMotion.fadeOut(containerRoutineEditor, 8f, ChenhuaMotion.FADE_DURATION_MS)
    }

    /**
     * Only chips that exist and are checked are kept; e.g. with weather and news checked the
     * result's topics are {"weather", "news"}. Fields other than these four come unchanged from
     * base.
     */
    fun readConfigFromUi(base: MorningPrepConfig): MorningPrepConfig {
        val topicIds = topicChipIds
            .filter { (_, chipId) -> containerRoutineEditor.findViewById<Chip>(chipId)?.isChecked == true }
            .keys
            .toSet()
        return base.copy(
            locationCity = editLocationCityEditor.text.toString().trim(),
            customRequest = editCustomRequestEditor.text.toString().trim(),
            topics = topicIds,
            cityAware = switchEditorCityAware.isChecked
        )
    }

    fun setLocationCity(city: String) {
        editLocationCityEditor.setText(city)
    }

    /**
     * Whitespace-only input counts as blank.
     */
    fun isLocationCityBlank(): Boolean = editLocationCityEditor.text.toString().trim().isBlank()

    fun setDetectLocationInProgress(inProgress: Boolean) {
        btnEditorDetectLocation.isEnabled = !inProgress
        btnEditorDetectLocation.alpha = if (inProgress) 0.45f else 1f
    }

    /**
     * The listener is removed while setting the value so the programmatic change does not reach
     * handleAutoPlayChanged, then it is reattached.
     */
    fun setAutoPlayChecked(checked: Boolean) {
        switchAutoPlayEditor.setOnCheckedChangeListener(null)
        switchAutoPlayEditor.isChecked = checked
        switchAutoPlayEditor.setOnCheckedChangeListener { _, isChecked ->
            callbacks.handleAutoPlayChanged(isChecked)
        }
    }

    fun setStyleValue(label: String) {
        tvEditorStyleValue.text = label
    }

    fun setDurationValue(label: String) {
        tvEditorDurationValue.text = label
    }

    fun resetPreviewButtons() {
        // May be called before the views are bound.
        if (::btnEditorVoicePreview.isInitialized) {
            btnEditorVoicePreview.text = "试听"
        }
        if (::btnEditorBgmPreview.isInitialized) {
            btnEditorBgmPreview.text = "试听"
        }
    }

    fun setVoicePreviewPlaying() {
        // Sets the stop label; resetPreviewButtons restores the default label.
        btnEditorVoicePreview.text = activity.getString(R.string.stop_playback)
    }

    fun setBgmPreviewPlaying() {
        btnEditorBgmPreview.text = activity.getString(R.string.stop_playback)
    }

    /**
     * Full refresh. renderRoutineCard also refreshes the schedule issue line, and
     * renderMainActionButton recomputes footer spacing.
     */
    fun render() {
        renderConfig(callbacks.currentConfig())
        renderVoicePreset()
        renderBgmPreset()
        renderRoutineCard()
        renderMainActionButton()
        renderTopicSummary()
    }

    /**
     * A style id or duration that matches no option leaves the label empty. Setting the city text
     * fires the doAfterTextChanged listener, which only calls onLocationCityChanged when
     * isInitializingEditor is false.
     */
    fun renderConfig(config: MorningPrepConfig) {
        tvEditorStyleValue.text = styleOptions.firstOrNull { it.id == config.scriptStyle }?.label.orEmpty()
        tvEditorDurationValue.text = durationOptions.firstOrNull { it.seconds == config.targetDurationSeconds }?.label.orEmpty()
        topicChipIds.forEach { (topic, chipId) ->
            val chip = containerRoutineEditor.findViewById<Chip>(chipId) ?: return@forEach
            chip.isChecked = topic in config.topics
        }
        editLocationCityEditor.setText(config.locationCity)
        editCustomRequestEditor.setText(config.customRequest)
        // Both switches are muted during assignment so that rendering does not trigger
        // handleAutoPlayChanged or an auto-save.
        switchAutoPlayEditor.setOnCheckedChangeListener(null)
        switchAutoPlayEditor.isChecked = config.autoPlayEnabled
        switchAutoPlayEditor.setOnCheckedChangeListener { _, isChecked ->
            callbacks.handleAutoPlayChanged(isChecked)
        }
        switchEditorCityAware.setOnCheckedChangeListener(null)
        switchEditorCityAware.isChecked = config.cityAware
        switchEditorCityAware.setOnCheckedChangeListener { _, _ ->
            if (!callbacks.isInitializingEditor()) {
                callbacks.autoSaveRoutineEditor()
            }
        }
    }

    fun renderVoicePreset() {
        val preset = callbacks.currentVoicePreset()
        tvEditorVoiceValue.text = preset.name
        tvVoiceDescriptionEditor.text = preset.description
        tvVoiceDescriptionEditor.visibility = View.VISIBLE
    }

    fun renderBgmPreset() {
        // BgmCatalog.find is given the config's bgm id and its result is used without a null
        // check.
        val preset = BgmCatalog.find(callbacks.currentConfig().bgmId)
        tvEditorBgmValue.text = preset.name
        tvBgmDescriptionEditor.text = preset.description
        tvBgmDescriptionEditor.visibility = View.VISIBLE
    }

    /**
     * Sub-line has three cases: a ready status in green only when auto-play is on, the gateway is
     * ready, and the last schedule succeeded with a trigger time still in the future; a plain
     * daily note when auto-play is merely on; otherwise an orange off message whose text depends
     * on gateway readiness.
     */
    fun renderRoutineCard() {
        val config = callbacks.currentConfig()
        tvNextPlayTimeEditor.text = config.playbackTimeLabel()
        if (config.autoPlayEnabled && callbacks.isCloudGatewayReady() && config.lastScheduleSuccess && config.lastScheduledTriggerMillis > System.currentTimeMillis()) {
            tvNextPlaySubEditor.text = activity.getString(R.string.editor_sub_auto_ready)
            tvNextPlaySubEditor.setTextColor(ContextCompat.getColor(activity, R.color.status_green))
        } else if (config.autoPlayEnabled) {
            tvNextPlaySubEditor.text = "每天早上播放"
            tvNextPlaySubEditor.setTextColor(ContextCompat.getColor(activity, R.color.text_secondary))
        } else {
            if (callbacks.isCloudGatewayReady()) {
                tvNextPlaySubEditor.text = activity.getString(R.string.editor_sub_auto_off_encourage)
                tvNextPlaySubEditor.setTextColor(ContextCompat.getColor(activity, R.color.status_orange))
            } else {
                tvNextPlaySubEditor.text = "自动播放已关闭"
                tvNextPlaySubEditor.setTextColor(ContextCompat.getColor(activity, R.color.status_orange))
            }
        }
        renderScheduleIssue()
    }

    /**
     * Hides the line entirely (GONE) when getScheduleIssueText returns null.
     */
    fun renderScheduleIssue() {
        val issue = getScheduleIssueText()
        if (issue != null) {
            tvEditorScheduleIssue.text = issue
            tvEditorScheduleIssue.visibility = View.VISIBLE
        } else {
            tvEditorScheduleIssue.visibility = View.GONE
        }
    }

    /**
     * Four states are checked in priority order: a running job that is generating (button shown
     * but disabled); prepared audio with a changed config (regenerate, footer gated on scroll);
     * valid prepared audio (no footer content); and the default prepare action. The hint and
     * weak-link views are hidden in every branch.
     */
    fun renderMainActionButton() {
        val job = callbacks.currentJob()
        val state = callbacks.currentState()

        if (job.status == GenerationJobStatus.RUNNING && state.status == MorningTalkStatus.GENERATING) {
            editorActionFooterHasContent = true
            editorActionFooterRequiresScroll = false
            btnEditorMainAction.text = "生成中..."
            btnEditorMainAction.isEnabled = false
            btnEditorMainAction.visibility = View.VISIBLE
            tvEditorConfigChangedHint.visibility = View.GONE
            tvEditorPreviewWeakLink.visibility = View.GONE
        } else if (callbacks.hasPreparedAudioAndConfigChanged()) {
            // Require an explicit regeneration action after scrolling through the editor.
            editorActionFooterHasContent = true
            editorActionFooterRequiresScroll = true
            btnEditorMainAction.text = "重新准备这一版"
            btnEditorMainAction.isEnabled = true
            btnEditorMainAction.visibility = View.VISIBLE
            tvEditorConfigChangedHint.visibility = View.GONE
            tvEditorPreviewWeakLink.visibility = View.GONE
        } else if (callbacks.hasValidPreparedAudio()) {
            editorActionFooterHasContent = false
            editorActionFooterRequiresScroll = false
            btnEditorMainAction.visibility = View.GONE
            tvEditorConfigChangedHint.visibility = View.GONE
            tvEditorPreviewWeakLink.visibility = View.GONE
        } else {
            editorActionFooterHasContent = true
            editorActionFooterRequiresScroll = false
            btnEditorMainAction.text = "提前准备下一段晨话"
            btnEditorMainAction.isEnabled = true
            btnEditorMainAction.visibility = View.VISIBLE
            tvEditorConfigChangedHint.visibility = View.GONE
            tvEditorPreviewWeakLink.visibility = View.GONE
        }
        // Must follow the flag updates above, since footer visibility is derived from them.
        updateBottomSpacing()
    }

    /**
     * Caps the list at four labels; e.g. six labels show the first four joined with the separator
     * plus a trailing suffix.
     */
    fun renderTopicSummary() {
        val selected = callbacks.currentConfig().topicLabels()
        tvEditorTopicSummary.text = when {
            selected.isEmpty() -> "未选择话题"
            selected.size <= 4 -> selected.joinToString("、")
            else -> "${selected.take(4).joinToString("、")} 等"
        }
    }

    /**
     * No-op before binding. The footer's padding is applied at once, but the content padding is
     * computed in a post so that editorActionFooter.height reflects the latest layout.
     */
    fun updateBottomSpacing() {
        if (!::editorActionFooter.isInitialized || !::contentRoutineEditorScroll.isInitialized) return
        val showActionFooter = shouldShowActionFooter()
        ChenhuaMotion.setVisible(editorActionFooter, showActionFooter, null, routineEditorVisible)
        editorActionFooter.setPadding(
            editorActionFooter.paddingLeft,
            editorActionFooter.paddingTop,
            editorActionFooter.paddingRight,
            editorActionFooterBaseBottomPadding + routineEditorBottomInset
        )
        editorActionFooter.post {
            if (!::editorActionFooter.isInitialized || !::contentRoutineEditorScroll.isInitialized) return@post
            // Reserved space: with the keyboard open, the IME inset plus 16dp; with no footer, the
            // nav inset plus 24dp; otherwise the footer height plus 16dp. E.g. a 200px footer at
            // density 2 reserves 232px.
            val reservedBottom = if (routineEditorImeVisible) {
                routineEditorBottomInset + dp(16)
            } else if (!shouldShowActionFooter()) {
                routineEditorBottomInset + dp(24)
            } else {
                editorActionFooter.height + dp(16)
            }
            contentRoutineEditorScroll.setPadding(
                contentRoutineEditorScroll.paddingLeft,
                contentRoutineEditorScroll.paddingTop,
                contentRoutineEditorScroll.paddingRight,
                reservedBottom
            )
        }
    }

    /**
     * Every id must exist in the activity's current layout, because the lateinit fields are
     * assigned from findViewById results.
     */
    private fun bindViews() {
        containerRoutineEditor = activity.findViewById(R.id.containerRoutineEditor)
        scrollRoutineEditor = activity.findViewById(R.id.scrollRoutineEditor)
        contentRoutineEditorScroll = activity.findViewById(R.id.contentRoutineEditorScroll)
        editorActionFooter = activity.findViewById(R.id.editorActionFooter)
        timeDisplayRowEditor = activity.findViewById(R.id.rowEditorTimeDisplay)
        tvNextPlayTimeEditor = activity.findViewById(R.id.tvEditorNextPlayTime)
        tvNextPlaySubEditor = activity.findViewById(R.id.tvEditorNextPlaySub)
        switchAutoPlayEditor = activity.findViewById(R.id.switchEditorAutoPlay)
        tvEditorScheduleIssue = activity.findViewById(R.id.tvEditorScheduleIssue)
        editLocationCityEditor = activity.findViewById(R.id.editEditorLocationCity)
        editCustomRequestEditor = activity.findViewById(R.id.editEditorCustomRequest)
        tvVoiceDescriptionEditor = activity.findViewById(R.id.tvEditorVoiceDescription)
        tvEditorVoiceValue = activity.findViewById(R.id.tvEditorVoiceValue)
        tvEditorBgmValue = activity.findViewById(R.id.tvEditorBgmValue)
        tvEditorStyleValue = activity.findViewById(R.id.tvEditorStyleValue)
        tvEditorDurationValue = activity.findViewById(R.id.tvEditorDurationValue)
        btnEditorMainAction = activity.findViewById(R.id.btnEditorMainAction)
        tvEditorConfigChangedHint = activity.findViewById(R.id.tvEditorConfigChangedHint)
        tvEditorPreviewWeakLink = activity.findViewById(R.id.tvEditorPreviewWeakLink)
        btnEditorDetectLocation = activity.findViewById(R.id.btnEditorDetectLocation)
        btnEditorVoicePreview = activity.findViewById(R.id.btnEditorVoicePreview)
        tvBgmDescriptionEditor = activity.findViewById(R.id.tvEditorBgmDescription)
        btnEditorBgmPreview = activity.findViewById(R.id.btnEditorBgmPreview)
        tvEditorTopicSummary = activity.findViewById(R.id.tvEditorTopicSummary)
        tvEditorAdjustTopics = activity.findViewById(R.id.tvEditorAdjustTopics)
        rowEditorTopicSummary = activity.findViewById(R.id.rowEditorTopicSummary)
        containerEditorTopics = activity.findViewById(R.id.containerEditorTopics)
        tvEditorMoreToggle = activity.findViewById(R.id.tvEditorMoreToggle)
        containerEditorMore = activity.findViewById(R.id.containerEditorMore)
        switchEditorCityAware = activity.findViewById(R.id.switchEditorCityAware)
    }

    /**
     * Views found here only as locals exist just to have listeners and press feedback attached;
     * all click handling is forwarded to callbacks.
     */
    private fun setupInteractions() {
        val btnEditorBackHome = activity.findViewById<View>(R.id.btnEditorBackHome)
        val rowEditorVoice = activity.findViewById<LinearLayout>(R.id.rowEditorVoice)
        val rowEditorBgm = activity.findViewById<LinearLayout>(R.id.rowEditorBgm)
        val rowEditorStyle = activity.findViewById<LinearLayout>(R.id.rowEditorStyle)
        val rowEditorDuration = activity.findViewById<LinearLayout>(R.id.rowEditorDuration)
        val pressableViews = listOf(
            btnEditorBackHome,
            timeDisplayRowEditor,
            rowEditorVoice,
            rowEditorBgm,
            rowEditorStyle,
            rowEditorDuration,
            btnEditorMainAction,
            tvEditorPreviewWeakLink,
            btnEditorVoicePreview,
            btnEditorBgmPreview,
            btnEditorDetectLocation,
            rowEditorTopicSummary,
            tvEditorMoreToggle
        )

        btnEditorBackHome.setOnClickListener { callbacks.closeRoutineEditor() }
        timeDisplayRowEditor.setOnClickListener { callbacks.openTimePicker() }
        rowEditorVoice.setOnClickListener { callbacks.showVoiceChoiceSheet() }
        rowEditorBgm.setOnClickListener { callbacks.showBgmChoiceSheet() }
        rowEditorStyle.setOnClickListener { callbacks.showStyleChoiceSheet() }
        rowEditorDuration.setOnClickListener { callbacks.showDurationChoiceSheet() }
        btnEditorMainAction.setOnClickListener { callbacks.prepareMorningTalk() }
        tvEditorPreviewWeakLink.setOnClickListener { callbacks.startHomePreviewPlayback() }
        btnEditorVoicePreview.setOnClickListener { callbacks.playVoicePreview() }
        btnEditorBgmPreview.setOnClickListener { callbacks.playBgmPreview() }
        btnEditorDetectLocation.setOnClickListener { callbacks.onDetectLocationClicked() }
        editLocationCityEditor.doAfterTextChanged {
            if (!callbacks.isInitializingEditor()) {
                callbacks.onLocationCityChanged()
            }
        }
        // The 260ms delay runs ensureChildVisible only after the layout has had time to change,
        // for example as the keyboard opens.
        editCustomRequestEditor.setOnFocusChangeListener { v, hasFocus ->
            if (hasFocus) {
                v.postDelayed({ ensureChildVisible(v) }, 260L)
            }
        }
        // updateBottomSpacing runs only when scrollY crosses the 260dp threshold in either
        // direction, not on every scroll event.
        scrollRoutineEditor.setOnScrollChangeListener { _, _, scrollY, _, _ ->
            val ready = scrollY > dp(260)
            if (ready != editorActionFooterScrollReady) {
                editorActionFooterScrollReady = ready
                updateBottomSpacing()
            }
        }
        rowEditorTopicSummary.setOnClickListener { toggleTopics() }
        tvEditorMoreToggle.setOnClickListener { toggleMore() }

        // Gives every listed view the same press effect.
        pressableViews.forEach(ChenhuaMotion::applyPressFeedback)
        // Identical to the listener renderConfig reattaches, so the switch behaves the same before
        // and after the first render.
        switchEditorCityAware.setOnCheckedChangeListener { _, _ ->
            if (!callbacks.isInitializingEditor()) {
                callbacks.autoSaveRoutineEditor()
            }
        }
        // A chip toggled by the user nudges, triggers an auto-save and refreshes the summary;
        // changes made during initialization do none of these.
        topicChipIds.values.forEach { chipId ->
            val chip = containerRoutineEditor.findViewById<Chip>(chipId) ?: return@forEach
            chip.setOnCheckedChangeListener { _, _ ->
                if (!callbacks.isInitializingEditor()) {
                    ChenhuaMotion.nudge(chip, 1.025f)
                    callbacks.autoSaveRoutineEditor()
                    renderTopicSummary()
                }
            }
        }
    }

    /**
     * Returns null when auto-play is off or the last schedule succeeded with a future trigger.
     * Otherwise a missing exact-alarm permission takes precedence, then a stored non-blank reason,
     * then a generic message.
     */
    private fun getScheduleIssueText(): String? {
        val config = callbacks.currentConfig()
        if (!config.autoPlayEnabled) {
            return null
        }
        if (config.lastScheduleSuccess && config.lastScheduledTriggerMillis > System.currentTimeMillis()) {
            return null
        }
        if (!callbacks.isExactAlarmGranted()) {
            return "权限不足，自动播放未生效"
        }
        return if (config.lastScheduleReason.isNotBlank()) {
            config.lastScheduleReason
        } else {
            "自动播放调度异常，请检查系统设置"
        }
    }

    /**
     * An open keyboard or an empty footer always hides it; otherwise it shows unless the
     * regenerate state requires scrolling and the threshold has not yet been passed.
     */
    private fun shouldShowActionFooter(): Boolean {
        if (routineEditorImeVisible || !editorActionFooterHasContent) return false
        return !editorActionFooterRequiresScroll || editorActionFooterScrollReady
    }

    /**
     * Visibility of the topics container is the single source of truth for the toggle; the
     * transition is started before the change so the expansion animates.
     */
    private fun toggleTopics() {
        val shouldShow = containerEditorTopics.visibility != View.VISIBLE
        ChenhuaMotion.beginDelayedTransition(contentRoutineEditorScroll)
        if (shouldShow) {
            containerEditorTopics.visibility = View.VISIBLE
            tvEditorAdjustTopics.text = "收起"
        } else {
            containerEditorTopics.visibility = View.GONE
            tvEditorAdjustTopics.text = "调整"
        }
    }

    /**
     * Unlike toggleTopics, this recomputes bottom spacing after the change.
     */
    private fun toggleMore() {
        val shouldShow = containerEditorMore.visibility != View.VISIBLE
        ChenhuaMotion.beginDelayedTransition(contentRoutineEditorScroll)
        if (shouldShow) {
            containerEditorMore.visibility = View.VISIBLE
            tvEditorMoreToggle.text = "04  收起更多"
        } else {
            containerEditorMore.visibility = View.GONE
            tvEditorMoreToggle.text = "04  更多调整"
        }
        updateBottomSpacing()
    }

    /**
     * The listener returns the insets unchanged so child views still receive them. An initial post
     * and requestApplyInsets make sure spacing is computed once even before any inset change
     * arrives.
     */
    private fun setupBottomInsets() {
        editorActionFooterBaseBottomPadding = editorActionFooter.paddingBottom
        ViewCompat.setOnApplyWindowInsetsListener(containerRoutineEditor) { _, insets ->
            val navInset = insets.getInsets(WindowInsetsCompat.Type.navigationBars()).bottom
            val imeInset = insets.getInsets(WindowInsetsCompat.Type.ime()).bottom
            routineEditorImeVisible = insets.isVisible(WindowInsetsCompat.Type.ime())
            routineEditorBottomInset = if (routineEditorImeVisible) imeInset else navInset
            updateBottomSpacing()
            // While the request field has focus, an inset change (such as the keyboard appearing)
            // scrolls it back into view after 80ms.
            if (editCustomRequestEditor.hasFocus()) {
                editCustomRequestEditor.postDelayed({ ensureChildVisible(editCustomRequestEditor) }, 80L)
            }
            insets
        }
        editorActionFooter.post { updateBottomSpacing() }
        ViewCompat.requestApplyInsets(containerRoutineEditor)
    }

    /**
     * Only scrolls downward. E.g. at density 2, a child bottom at 1500, a scroll view 1200 tall
     * and a 200px footer give visibleBottom 1000 and target 1500+48−1000 = 548, used only if above
     * the current scrollY. visibleBottom is never taken below 160dp.
     */
    private fun ensureChildVisible(child: View) {
        if (!::scrollRoutineEditor.isInitialized || !::contentRoutineEditorScroll.isInitialized) return
        val rect = Rect(0, 0, child.width, child.height)
        contentRoutineEditorScroll.offsetDescendantRectToMyCoords(child, rect)
        val keyboardAwareBottom = if (routineEditorImeVisible) routineEditorBottomInset else editorActionFooter.height
        val visibleBottom = scrollRoutineEditor.height - keyboardAwareBottom
        val targetY = (rect.bottom + dp(24) - visibleBottom.coerceAtLeast(dp(160))).coerceAtLeast(0)
        if (targetY > scrollRoutineEditor.scrollY) {
            scrollRoutineEditor.smoothScrollTo(0, targetY)
        }
    }

    /**
     * Truncates toward zero; e.g. 16dp at density 2.75 gives 44px.
     */
    private fun dp(value: Int): Int {
        return (value * activity.resources.displayMetrics.density).toInt()
    }

    companion object {
        /**
         * Ids are matched against config.scriptStyle in renderConfig; a style outside this list
         * renders an empty label.
         */
        val styleOptions = listOf(
            RoutineStyleOption("gentle", "温和陪伴"),
            RoutineStyleOption("focus", "清爽有序"),
            RoutineStyleOption("brief", "轻快简洁")
        )

        /**
         * Matched exactly on seconds against targetDurationSeconds.
         */
        val durationOptions = listOf(
            RoutineDurationOption(90, "约 1 分半"),
            RoutineDurationOption(150, "约 2 分半"),
            RoutineDurationOption(240, "约 4 分钟")
        )

        /**
         * linkedMapOf keeps insertion order, so topic iteration follows this declaration order;
         * the keys are the topic ids stored in the config.
         */
        val topicChipIds = linkedMapOf(
            "weather" to R.id.chipEditorTopicWeather,
            "schedule" to R.id.chipEditorTopicSchedule,
            "todo" to R.id.chipEditorTopicTodo,
            "news" to R.id.chipEditorTopicNews,
            "tech_ai" to R.id.chipEditorTopicTechAi,
            "health" to R.id.chipEditorTopicHealth,
            "traffic" to R.id.chipEditorTopicTraffic
        )
    }
}

/*
 * Drives the home screen by binding views from the host activity, routing every tap to Callbacks,
 * and repainting the screen from the config, state and job that Callbacks returns. setup() must
 * run once before any render method, because the lateinit view fields are only assigned in
 * bindViews. render() refreshes everything, and the individual render methods are public so the
 * host can refresh one area alone. The controller keeps no data of its own besides view
 * references, so each render re-reads the host. Time-based texts are only as fresh as the last
 * render call.
 */
package cn.alravio.chenhua.feature.home

import android.graphics.drawable.GradientDrawable
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import cn.alravio.chenhua.MorningPrepConfig
import cn.alravio.chenhua.R
import cn.alravio.chenhua.SimpleClock
import cn.alravio.chenhua.SoftWaveformView
import cn.alravio.chenhua.catalog.BgmCatalog
import cn.alravio.chenhua.catalog.VoicePreset
import cn.alravio.chenhua.design.ChenhuaMotion
import cn.alravio.chenhua.generation.GenerationJob
import cn.alravio.chenhua.generation.GenerationJobStatus
import cn.alravio.chenhua.generation.MorningTalkState
import cn.alravio.chenhua.generation.MorningTalkStatus
import java.util.Calendar
import java.util.Locale

/**
 * 首页：晨话时间大卡 + 状态灯 + 准备提示 + 内联生成面板 + 主按钮区。
 *
 * 视图绑定、交互、所有渲染、倒计时/时间描述都在这里；需访问 Activity 的状态/动作通过
 * Callbacks 暴露。
 */
class HomePageController(
    private val activity: AppCompatActivity,
    private val callbacks: Callbacks
) {
    /**
     * Every render calls these getters again rather than caching their results, so the screen
     * shows whatever the host holds at that moment. User actions are passed straight through to
     * the host.
     */
    interface Callbacks {
        fun currentConfig(): MorningPrepConfig
        fun currentState(): MorningTalkState
        fun currentJob(): GenerationJob
        fun currentVoicePreset(): VoicePreset
        fun isExactAlarmGranted(): Boolean
        fun isCloudGatewayReady(): Boolean
        fun isMorningPlaybackActive(): Boolean
        fun showTimePicker()
        fun startHomePreviewPlayback()
        fun stopMorningPlayback()
        fun showPreGenerateDialog()
        fun openRoutineEditor()
        fun togglePrepHintBubble()
        fun showCloudInviteFromHome()
    }

    /**
     * These fields are assigned only in bindViews, so reading any of them before setup() throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var tvGreeting: TextView
    private lateinit var tvGreetingSub: TextView
    private lateinit var tvPlayTime: TextView
    private lateinit var tvPrepHint: TextView
    private lateinit var tvCountdown: TextView
    private lateinit var tvVoiceMix: TextView
    private lateinit var waveformView: SoftWaveformView
    private lateinit var statusDot: View
    private lateinit var tvStatusText: TextView
    private lateinit var btnListenClip: TextView
    private lateinit var btnPreGenerate: TextView
    private lateinit var btnAdjustSettings: TextView
    private lateinit var layoutGenPanel: LinearLayout
    private lateinit var tvGenTitle: TextView
    private lateinit var tvGenMeta: TextView
    private lateinit var genProgressFill: View
    private lateinit var cardMorning: View
    private lateinit var tvHomeCloudHint: TextView

    /**
     * Views are bound before listeners are attached because the listeners are set on these fields.
     * findViewById needs the layout with these IDs to be inflated already.
     */
    fun setup() {
        bindViews()
        setupInteractions()
    }

    private fun bindViews() {
        tvGreeting = activity.findViewById(R.id.tvGreeting)
        tvGreetingSub = activity.findViewById(R.id.tvGreetingSub)
        tvPlayTime = activity.findViewById(R.id.tvPlayTime)
        tvPrepHint = activity.findViewById(R.id.tvPrepHint)
        tvCountdown = activity.findViewById(R.id.tvCountdown)
        tvVoiceMix = activity.findViewById(R.id.tvVoiceMix)
        statusDot = activity.findViewById(R.id.statusDot)
        tvStatusText = activity.findViewById(R.id.tvStatusText)
        btnListenClip = activity.findViewById(R.id.btnListenClip)
        btnPreGenerate = activity.findViewById(R.id.btnPreGenerate)
        btnAdjustSettings = activity.findViewById(R.id.btnAdjustSettings)
        layoutGenPanel = activity.findViewById(R.id.layoutGenPanel)
        tvGenTitle = activity.findViewById(R.id.tvGenTitle)
        tvGenMeta = activity.findViewById(R.id.tvGenMeta)
        genProgressFill = activity.findViewById(R.id.genProgressFill)
        cardMorning = activity.findViewById(R.id.cardMorning)
        waveformView = activity.findViewById(R.id.waveformView)
        // The waveform is set not to animate when the views are bound, and no code in this class
        // turns it on.
        waveformView.setAnimating(false)
        tvHomeCloudHint = activity.findViewById(R.id.tvHomeCloudHint)
    }

    private fun setupInteractions() {
        tvPlayTime.setOnClickListener { callbacks.showTimePicker() }
        // One button toggles playback, stopping it if it is active and otherwise starting the
        // preview. renderListenButton keeps its label in step with this choice.
        btnListenClip.setOnClickListener {
            if (callbacks.isMorningPlaybackActive()) callbacks.stopMorningPlayback()
            else callbacks.startHomePreviewPlayback()
        }
        btnPreGenerate.setOnClickListener { callbacks.showPreGenerateDialog() }
        btnAdjustSettings.setOnClickListener { callbacks.openRoutineEditor() }
        tvPrepHint.setOnClickListener { callbacks.togglePrepHintBubble() }
        tvHomeCloudHint.setOnClickListener {
            // A tap does nothing once the gateway is ready, and at that point renderCloudHint also
            // hides the hint.
            if (!callbacks.isCloudGatewayReady()) callbacks.showCloudInviteFromHome()
        }
        // The same six clickable views get press feedback.
        listOf(tvPlayTime, btnListenClip, btnPreGenerate, btnAdjustSettings, tvPrepHint, tvHomeCloudHint)
            .forEach { ChenhuaMotion.applyPressFeedback(it) }
    }

    fun render() {
        val config = callbacks.currentConfig()
        // The day label is computed once here and reused by both greeting lines, so they cannot
        // disagree across midnight.
        val dayLabel = playbackDayLabel(config.playbackHour, config.playbackMinute)
        // For example, "今天" gives "今天晨话" with "这个早晨", and "明早" gives "明早晨话" with "新的早晨".
        val greetingDayLabel = if (dayLabel == "今天") "这个早晨" else "新的早晨"
        tvGreeting.text = "${dayLabel}晨话"
        tvGreetingSub.text = "$dayLabel ${config.playbackTimeLabel()}，把${greetingDayLabel}轻轻带进来"
        tvPlayTime.text = config.playbackTimeLabel()
        tvPrepHint.text = getPrepTimeLabel(config.playbackHour, config.playbackMinute)
        tvCountdown.text = getCountdownText(config.playbackHour, config.playbackMinute)
        renderVoiceMix()
        renderStatus()
        renderGenerationPanel()
        renderListenButton()
        renderCloudHint()
    }

    /** 云端网关未就绪时显示「需邀请码」提示，就绪时隐藏。 */
    fun renderCloudHint() {
        val ready = callbacks.isCloudGatewayReady()
        if (ready) {
            ChenhuaMotion.setVisible(tvHomeCloudHint, false, null)
        } else {
            tvHomeCloudHint.text = activity.getString(R.string.home_cloud_need_invite)
            tvHomeCloudHint.setTextColor(ContextCompat.getColor(activity, R.color.accent))
            ChenhuaMotion.setVisible(tvHomeCloudHint, true, null)
        }
    }

    fun renderVoiceMix() {
        val config = callbacks.currentConfig()
        val voice = callbacks.currentVoicePreset().name
        val style = MorningPrepConfig.scriptStyleLabel(config.scriptStyle)
        val bgm = BgmCatalog.find(config.bgmId).name
        // 内容按固定展示顺序排列，不在列表中的排在最后。
        val displayOrder = listOf("weather", "schedule", "todo", "news", "tech_ai", "health", "traffic", "commute")
        val topics = if (config.topics.isNotEmpty()) {
            // sortedBy is stable, so topics missing from displayOrder keep their relative order at
            // the end. For example, ["news","weather","x"] maps to indexes 3, 0 and MAX_VALUE and
            // sorts to weather, news, x.
            config.topics.sortedBy { topic -> displayOrder.indexOf(topic).let { if (it < 0) Int.MAX_VALUE else it } }
                .map { MorningPrepConfig.topicLabel(it) }.joinToString("、")
        } else {
            "基础内容"
        }
        // Voice, script style, music and topics are joined with " · " into a single summary line.
        tvVoiceMix.text = "$voice · $style · $bgm · $topics"
    }

    fun renderStatus() {
        val config = callbacks.currentConfig()
        val state = callbacks.currentState()
        val job = callbacks.currentJob()
        // The first matching branch wins, so the order is the priority. Failure beats active
        // generation, which beats early manual prep, ready audio and an upcoming schedule, and
        // only then come the warnings. For example, READY with auto play off still shows ready.
        when {
            state.status == MorningTalkStatus.FAILED ->
                setStatus(R.string.status_failed, R.color.status_error, R.color.status_error)
            job.status == GenerationJobStatus.RUNNING && state.status == MorningTalkStatus.GENERATING ->
                setStatus(R.string.status_generating, R.color.status_generating, R.color.status_generating)
            state.prepTriggeredManually && state.hasPreparedAudio() ->
                setStatus(R.string.status_prepared_early, R.color.status_ready, R.color.status_ready)
            state.status == MorningTalkStatus.READY ->
                setStatus(R.string.status_ready, R.color.status_ready, R.color.status_ready)
            (state.status == MorningTalkStatus.SCHEDULED && config.lastScheduledTriggerMillis > System.currentTimeMillis()) ||
                (config.autoPlayEnabled && config.lastScheduleSuccess && config.lastScheduledTriggerMillis > System.currentTimeMillis()) ->
                setStatus(R.string.status_scheduled, R.color.status_ready, R.color.status_ready)
            // The later branches are reached only when nothing is prepared or scheduled ahead. The
            // exact-alarm check below therefore applies only while auto play is on.
            !config.autoPlayEnabled ->
                setStatus(R.string.status_auto_play_off, R.color.status_inactive, R.color.text_secondary_semantic)
            !callbacks.isExactAlarmGranted() ->
                setStatus(R.string.status_need_permission, R.color.status_generating, R.color.status_generating)
            !config.lastScheduleSuccess ->
                setStatus(R.string.status_schedule_failed, R.color.status_generating, R.color.status_generating)
            else ->
                setStatus(R.string.status_not_prepared, R.color.status_inactive, R.color.text_secondary_semantic)
        }
    }

    private fun setStatus(textResId: Int, dotColorResId: Int, textColorResId: Int) {
        // The old text is compared before it is overwritten, so repeated renders with the same
        // status do not replay the animation.
        val changed = tvStatusText.text != activity.getString(textResId)
        tvStatusText.text = activity.getString(textResId)
        // Each call builds a fresh oval drawable to color the status dot.
        statusDot.background = GradientDrawable().apply {
            shape = GradientDrawable.OVAL
            setColor(ContextCompat.getColor(activity, dotColorResId))
        }
        tvStatusText.setTextColor(ContextCompat.getColor(activity, textColorResId))
        // A real status change fades the text from 0.62 to full alpha and nudges the dot to 1.18
        // scale.
        if (changed) {
            tvStatusText.alpha = 0.62f
            tvStatusText.animate().alpha(1f).setDuration(ChenhuaMotion.FADE_DURATION_MS)
                .setInterpolator(ChenhuaMotion.standardEasing).start()
            ChenhuaMotion.nudge(statusDot, 1.18f)
        }
    }

    /** 生成进度面板：仅在任务运行且晨话生成中时显示，标题与说明按当前阶段取文案。 */
    fun renderGenerationPanel() {
        val job = callbacks.currentJob()
        val state = callbacks.currentState()
        // This uses the same RUNNING and GENERATING pair as the generating branch in renderStatus,
        // so the panel and the status line appear together.
        if (job.status != GenerationJobStatus.RUNNING || state.status != MorningTalkStatus.GENERATING) {
            ChenhuaMotion.setVisible(layoutGenPanel, false)
            return
        }
        ChenhuaMotion.setVisible(layoutGenPanel, true)
        // An unrecognized stage falls back to the job's progressLabel, or to the generic title
        // when that is blank. In that case the meta line is empty.
        tvGenTitle.text = when (job.stage) {
            "COLLECTING" -> activity.getString(R.string.gen_stage_collecting)
            "SCRIPTING" -> activity.getString(R.string.gen_stage_scripting)
            "VOICE" -> activity.getString(R.string.gen_stage_voice)
            "MIXING" -> activity.getString(R.string.gen_stage_mixing)
            "FINISHING" -> activity.getString(R.string.gen_stage_finishing)
            else -> job.progressLabel.ifBlank { activity.getString(R.string.gen_title) }
        }
        tvGenMeta.text = when (job.stage) {
            "COLLECTING" -> activity.getString(R.string.gen_stage_collecting_meta)
            "SCRIPTING" -> activity.getString(R.string.gen_stage_scripting_meta)
            "VOICE" -> activity.getString(R.string.gen_stage_voice_meta)
            "MIXING" -> activity.getString(R.string.gen_stage_mixing_meta)
            "FINISHING" -> activity.getString(R.string.gen_stage_finishing_meta)
            else -> ""
        }
        // 进度条宽度按卡片宽度比例填充，至少 40px。
        val fillWidth = (cardMorning.width * (job.progressPercent / 100f)).toInt().coerceAtLeast(40)
        // For example, a card 800 px wide at 25 percent gives 200 px. A card not laid out yet has
        // width 0, which gives the 40 px minimum. The layout params are assigned back so the new
        // width takes effect.
        val fillParams = genProgressFill.layoutParams
        fillParams.width = fillWidth
        genProgressFill.layoutParams = fillParams
        genProgressFill.requestLayout()
    }

    fun renderListenButton() {
        val state = callbacks.currentState()
        btnListenClip.text = when {
            // The playback check comes first, so "stop" beats the prepared-version label.
            callbacks.isMorningPlaybackActive() -> activity.getString(R.string.stop_playback)
            state.prepTriggeredManually && state.hasPreparedAudio() -> activity.getString(R.string.preview_version)
            else -> activity.getString(R.string.listen_clip)
        }
    }

    private fun getCountdownText(hour: Int, minute: Int): String {
        val now = System.currentTimeMillis()
        val next = SimpleClock.nextPlaybackTimeMillis(hour, minute, now)
        val diff = next - now

        // Any gap of one minute or less shows the "soon" text and no numbers.
        if (diff <= 60_000L) return activity.getString(R.string.countdown_soon)
        // Integer division drops the seconds. For example, 3 h 25 m 40 s gives 205 minutes, shown
        // as 3 hours 25 minutes. Under an hour, only the minutes are shown.
        val totalMinutes = (diff / 60_000).toInt()
        val hours = totalMinutes / 60
        val mins = totalMinutes % 60
        return if (hours > 0) {
            "${activity.getString(R.string.countdown_prefix)} $hours 小时 $mins 分钟"
        } else {
            "${activity.getString(R.string.countdown_prefix)} $mins 分钟"
        }
    }

    /**
     * The prep time is 30 minutes before playback. Calendar.add rolls back across midnight, so
     * 00:10 gives "23:40 先整理". Only the hour and minute are read, so the date change does not
     * matter.
     */
    private fun getPrepTimeLabel(hour: Int, minute: Int): String {
        val calendar = Calendar.getInstance()
        calendar.set(Calendar.HOUR_OF_DAY, hour)
        calendar.set(Calendar.MINUTE, minute)
        calendar.set(Calendar.SECOND, 0)
        calendar.set(Calendar.MILLISECOND, 0)
        calendar.add(Calendar.MINUTE, -30)
        return String.format(
            Locale.getDefault(),
            "%02d:%02d 先整理",
            calendar.get(Calendar.HOUR_OF_DAY),
            calendar.get(Calendar.MINUTE)
        )
    }

    companion object {
        /**
         * This returns "今天" when the next playback time from SimpleClock falls on the same
         * calendar day as now, and "明早" otherwise. For example, at 22:00 with playback set to
         * 07:00, the next time is on the following day, so the label is "明早". It sits in the
         * companion so it can be called without an instance.
         */
        fun playbackDayLabel(hour: Int, minute: Int): String {
            val now = System.currentTimeMillis()
            val next = SimpleClock.nextPlaybackTimeMillis(hour, minute, now)
            val nowCal = Calendar.getInstance().apply { timeInMillis = now }
            val nextCal = Calendar.getInstance().apply { timeInMillis = next }
            return if (nowCal.get(Calendar.YEAR) == nextCal.get(Calendar.YEAR) &&
                nowCal.get(Calendar.DAY_OF_YEAR) == nextCal.get(Calendar.DAY_OF_YEAR)
            ) "今天" else "明早"
        }
    }
}

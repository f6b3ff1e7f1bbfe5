/*
 * Hosts the app's main screen, covering home, dream, review and settings content, the routine
 * editor and a login gate over them. onCreate builds the stores and feature controllers once and
 * wires them through callback objects. The controllers read three in-memory mirrors
 * (currentConfig, currentState, currentJob) on each call, so they always see the latest values.
 * Editor edits go through readConfigFromUi and autoSaveRoutineEditor into the repository, and then
 * either into a queued reschedule in RoutineConfigRescheduler or into a direct
 * scheduleOrCancelAlarm. Background changes arrive through four broadcast receivers, which are
 * registered only while a session exists and are removed in onPause.
 */
package cn.alravio.chenhua

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import cn.alravio.chenhua.catalog.BgmCatalog
import cn.alravio.chenhua.catalog.VoiceCatalog
import cn.alravio.chenhua.catalog.VoicePreset
import cn.alravio.chenhua.data.session.DreamSessionStore
import cn.alravio.chenhua.design.ChenhuaMotion
import cn.alravio.chenhua.feature.dream.DreamEntryController
import cn.alravio.chenhua.feature.dream.DreamPageController
import cn.alravio.chenhua.feature.home.HomePageController
import cn.alravio.chenhua.feature.lifecycle.MainReceiverRegistrar
import cn.alravio.chenhua.feature.navigation.MainBottomNavController
import cn.alravio.chenhua.feature.playback.MediaPreviewController
import cn.alravio.chenhua.feature.playback.MorningPlaybackController
import cn.alravio.chenhua.feature.review.ReviewController
import cn.alravio.chenhua.feature.routine.RoutineChoiceController
import cn.alravio.chenhua.feature.routine.RoutineDialogController
import cn.alravio.chenhua.feature.routine.RoutineDurationOption
import cn.alravio.chenhua.feature.routine.RoutineEditorController
import cn.alravio.chenhua.feature.routine.RoutineStyleOption
import cn.alravio.chenhua.feature.scheduling.MorningAutoPlayController
import cn.alravio.chenhua.feature.scheduling.MorningPreparationStarter
import cn.alravio.chenhua.feature.scheduling.MorningResumeCoordinator
import cn.alravio.chenhua.feature.scheduling.RoutineConfigRescheduler
import cn.alravio.chenhua.feature.settings.SettingsController
import cn.alravio.chenhua.generation.AudioFileValidator
import cn.alravio.chenhua.generation.CloudGatewayStore
import cn.alravio.chenhua.generation.GenerationJob
import cn.alravio.chenhua.generation.GenerationJobStatus
import cn.alravio.chenhua.generation.MorningGenerationJobStore
import cn.alravio.chenhua.generation.MorningRunLogStore
import cn.alravio.chenhua.generation.MorningTalkRepository
import cn.alravio.chenhua.generation.MorningTalkState
import cn.alravio.chenhua.generation.MorningTalkStatus
import cn.alravio.chenhua.security.ApiKeyStore
import cn.alravio.chenhua.update.UpdateController
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * Every lateinit controller below is assigned in onCreate before the first render. Methods that
 * can be reached earlier, or from onDestroy after a failed onCreate, check isInitialized first.
 */
class MainActivity : AppCompatActivity() {
    private lateinit var repository: MorningTalkRepository
    private lateinit var apiKeyStore: ApiKeyStore
    private lateinit var cloudGatewayStore: CloudGatewayStore
    private lateinit var apiKeyDialogHelper: ApiKeyDialogHelper
    private lateinit var cloudGatewayDialogHelper: CloudGatewayDialogHelper
    private lateinit var loginGateController: LoginGateController
    private lateinit var permissionHelper: PermissionHelper
    private lateinit var logStore: MorningRunLogStore
    private lateinit var diagnosticUiHelper: DiagnosticUiHelper
    private lateinit var dreamSessionStore: DreamSessionStore
    private lateinit var mediaPreviewController: MediaPreviewController
    private lateinit var morningPlaybackController: MorningPlaybackController
    private lateinit var morningAutoPlayController: MorningAutoPlayController
    private lateinit var routineConfigRescheduler: RoutineConfigRescheduler
    private lateinit var morningPreparationStarter: MorningPreparationStarter
    private lateinit var morningResumeCoordinator: MorningResumeCoordinator
    private lateinit var routineDialogController: RoutineDialogController
    private lateinit var routineChoiceController: RoutineChoiceController
    private lateinit var reviewController: ReviewController
    private lateinit var settingsController: SettingsController
    private lateinit var dreamEntryController: DreamEntryController
    private lateinit var dreamPageController: DreamPageController
    private lateinit var receiverRegistrar: MainReceiverRegistrar
    private lateinit var homePageController: HomePageController
    internal lateinit var routineEditorController: RoutineEditorController
    private lateinit var bottomNavController: MainBottomNavController
    private lateinit var updateController: UpdateController
    /**
     * Index of the visible bottom-nav tab, written only by onTabChanged and closeRoutineEditor. 0
     * is home, and 1 is the dream tab. Dream renders check for index 1 before refreshing.
     */
    private var currentTabIndex = 0

    /**
     * In-memory copy of the saved routine config, internal so other classes in the module can read
     * it. It is replaced by loadConfig, by edits that also call saveConfig, and by the config
     * returned from scheduling or rescheduling.
     */
    internal var currentConfig = MorningPrepConfig()
    /**
     * Mirror of the repository state. It is reloaded on resume, in renderAll and after broadcasts,
     * and replaced by scheduling outcomes.
     */
    private var currentState = MorningTalkState()
    /**
     * Mirror of the latest generation job; it stays idle only until onCreate loads the saved one.
     */
    private var currentJob = GenerationJob.idle()
    // 打开编辑器时保存的配置，关闭时比较，相同则不落盘也不重排。null 表示编辑器未打开。
    private var editorConfigOnOpen: MorningPrepConfig? = null
    // 等待日历权限结果后继续准备时使用的配置。
    var pendingPrepareConfig: MorningPrepConfig? = null
    // 渲染编辑器期间置位，屏蔽控件回调引发的保存与重排。
    private var isInitializingEditor = false
    /**
     * True from a successful test-alarm schedule until that alarm is cancelled or the next
     * playback-state broadcast arrives. The settings controller reads it through its callbacks.
     */
    private var isTestPlaybackScheduled = false

    // ==================== 定位 ====================
    private val locationScope = kotlinx.coroutines.MainScope()
    /**
     * Holds the latest detection coroutine launched in locationScope, a MainScope, so results can
     * touch views on the main thread. A new detection or a user city edit cancels the previous
     * one, and onDestroy cancels the whole scope.
     */
    private var locationDetectJob: Job? = null
    // 从系统定位设置返回后需要重新拉一次定位；仅 onResume consume 一次，避免循环。
    private var pendingLocationRetryAfterSettings = false
    // 程序写入检测到的城市时，不触发城市变更回调中的自动保存。
    private var isApplyingDetectedCity = false

    // ==================== 每日晨读偏好 ====================
    private val voicePresets: List<VoicePreset> = VoiceCatalog.list()

    // 当前选中的晨话音色
    private fun currentVoicePreset(): VoicePreset = VoiceCatalog.find(currentConfig.voiceId)

    /**
     * Each option pairs an identifier string with a display label. The list reaches
     * RoutineChoiceController only through its callbacks.
     */
    private val styleOptions = listOf(
        RoutineStyleOption("gentle", "温和陪伴"),
        RoutineStyleOption("focus", "清爽有序"),
        RoutineStyleOption("brief", "轻快简洁"),
    )

    /**
     * The numbers match their labels when read as seconds; for example, 150 is shown as about two
     * and a half minutes.
     */
    private val durationOptions = listOf(
        RoutineDurationOption(90, "约 1 分半"),
        RoutineDurationOption(150, "约 2 分半"),
        RoutineDurationOption(240, "约 4 分钟"),
    )

    private val topicChipIds = linkedMapOf(
        "weather" to R.id.chipEditorTopicWeather,
        "schedule" to R.id.chipEditorTopicSchedule,
        "todo" to R.id.chipEditorTopicTodo,
        "news" to R.id.chipEditorTopicNews,
        "tech_ai" to R.id.chipEditorTopicTechAi,
        "health" to R.id.chipEditorTopicHealth,
        "traffic" to R.id.chipEditorTopicTraffic,
    )

    // 精确闹钟权限变化广播接收器。
    private val exactAlarmPermReceiver = object : android.content.BroadcastReceiver() {
        // The rescheduling call uses scheduleOrCancelAlarm's default arguments, so the permission
        // dialog flag is left at true here, unlike the editor and time-picker paths.
        override fun onReceive(ctx: android.content.Context?, intent: android.content.Intent?) {
            Log.d(TAG, "Exact alarm permission state changed, refreshing UI")
            renderEditorRoutineCard()      // 编辑器排程卡
            renderAppSettingsStatus()      // 设置卡排程状态
            // 自动播放依赖精确闹钟，权限恢复后自动补排一次，避免需要用户手动切换开关。
            if (currentConfig.autoPlayEnabled && isExactAlarmGranted()) {
                Log.d(TAG, "Permission restored, re-scheduling alarm")
                scheduleOrCancelAlarm()
            }
        }
    }

    // 状态变化广播接收器：后台服务修改状态后发出此广播。
    private val stateChangeReceiver = object : android.content.BroadcastReceiver() {
        // Config is reloaded here along with state and job, because renderAll reloads only state
        // and job and would otherwise draw the old config.
        override fun onReceive(ctx: android.content.Context?, intent: android.content.Intent?) {
            Log.d(TAG, "State changed by background service, refreshing UI")
            currentConfig = repository.loadConfig()
            currentState = repository.loadState()
            currentJob = repository.loadGenerationJob()
            renderAll()
        }
    }

    // 播放状态变化广播：刷新首页与设置中的播放按钮状态。
    private val playbackStateReceiver = object : android.content.BroadcastReceiver() {
        override fun onReceive(ctx: android.content.Context?, intent: android.content.Intent?) {
            // The extra defaults to false when it is absent or the intent is null, and it is only
            // logged. Every playback broadcast clears the test-alarm flag and redraws, whatever
            // its value.
            val active = intent?.getBooleanExtra("cn.alravio.chenhua.extra.PLAYBACK_ACTIVE", false) ?: false
            isTestPlaybackScheduled = false
            Log.d(TAG, "Playback state changed: active=$active")
            renderHome()
            renderAppSettingsStatus()
            if (currentTabIndex == 1) renderDreamPage()
        }
    }

    // 梦境状态更新广播：梦境页处于前台时自动刷新。
    private val dreamStateReceiver = object : android.content.BroadcastReceiver() {
        override fun onReceive(ctx: android.content.Context?, intent: android.content.Intent?) {
            Log.d(TAG, "Dream state changed, refreshing dream page")
            if (currentTabIndex == 1) {
                // The dream page is redrawn only when its tab (index 1) is visible, and the render
                // is posted through runOnUiThread.
                runOnUiThread { renderDreamPage() }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContentView(R.layout.activity_main)
        // Pads the root by the system-bar insets on the left, top and right only. Bottom padding
        // is 0, so the root leaves no room for the bottom bar. The insets are returned, so child
        // views still receive them.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main)) { v, insets ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, 0)
            insets
        }

        Log.d(TAG, "MainActivity created")

        // Stores are created first because the helpers and controllers below take them as
        // constructor arguments.
        repository = MorningTalkRepository(applicationContext)
        apiKeyStore = ApiKeyStore(applicationContext)
        cloudGatewayStore = CloudGatewayStore(applicationContext)
        apiKeyDialogHelper = ApiKeyDialogHelper(this, apiKeyStore)
        // After gateway settings are saved, the status, home and editor schedule card are redrawn
        // and then the login gate is re-checked against the store. A save that changes the login
        // state therefore switches between the gate and the main content.
        cloudGatewayDialogHelper = CloudGatewayDialogHelper(
            activity = this,
            cloudGatewayStore = cloudGatewayStore,
            onSaved = {
                renderCloudGatewayStatus()
                renderHome()
                renderEditorRoutineCard()
                syncLoginGate()
            },
            onLoginRequired = { showLoginGate() },
        )
        // A successful sign-in is routed to onLoginCompleted, which does the first full render for
        // the new session and starts the receivers.
        loginGateController = LoginGateController(
            activity = this,
            cloudGatewayStore = cloudGatewayStore,
            callbacks = object : LoginGateController.Callbacks {
                override fun onLoggedIn() = this@MainActivity.onLoginCompleted()
            },
        )
        permissionHelper = PermissionHelper(this)
        logStore = MorningRunLogStore(applicationContext)
        diagnosticUiHelper = DiagnosticUiHelper(this, logStore)
        dreamSessionStore = DreamSessionStore(applicationContext)
        // The callback resets the editor's preview buttons. This controller exists before
        // routineEditorController is assigned, which is why resetPreviewButtons checks
        // isInitialized.
        mediaPreviewController = MediaPreviewController(applicationContext) { resetPreviewButtons() }
        // The controller receives a lambda rather than a value, so each call reads currentState as
        // it is at that moment.
        morningPlaybackController = MorningPlaybackController(applicationContext) { currentState }
        morningAutoPlayController = MorningAutoPlayController(
            activity = this,
            repository = repository,
            permissionHelper = permissionHelper,
        )
        // When a queued reschedule runs, its result replaces both config and state, and then three
        // views are redrawn. scheduleOrCancelAlarm clears the queue, and onPause flushes it.
        routineConfigRescheduler = RoutineConfigRescheduler(
            context = applicationContext,
            repository = repository,
            onRescheduled = { result ->
                currentConfig = result.config
                currentState = result.state
                Log.d(TAG, "Routine config change reschedule result=${result.scheduleResultName}")
                renderEditorRoutineCard()
                renderAppSettingsStatus()
                renderHome()
            },
        )
        morningPreparationStarter = MorningPreparationStarter(
            activity = this,
            logStore = logStore,
        )
        // Gateway readiness and the exact-alarm permission are passed as callbacks, so recover
        // reads them when it runs in onResume rather than at construction.
        morningResumeCoordinator = MorningResumeCoordinator(
            activity = this,
            repository = repository,
            callbacks = object : MorningResumeCoordinator.Callbacks {
                override fun isCloudGatewayReady(): Boolean = cloudGatewayDialogHelper.isReady()
                override fun isExactAlarmGranted(): Boolean = this@MainActivity.isExactAlarmGranted()
            },
        )
        // Time picks arrive through updatePlaybackTime in setPlaybackTime, which saves the time
        // and reschedules only when auto-play is on.
        routineDialogController = RoutineDialogController(
            activity = this,
            callbacks = object : RoutineDialogController.Callbacks {
                override fun currentConfig(): MorningPrepConfig = currentConfig
                override fun isCloudGatewayReady(): Boolean = cloudGatewayDialogHelper.isReady()
                override fun showCloudInvite(onSaveSuccess: () -> Unit) {
                    cloudGatewayDialogHelper.showInviteDialog(onSaveSuccess = onSaveSuccess)
                }
                override fun prepareMorningTalk() = this@MainActivity.prepareMorningTalk()
                override fun updatePlaybackTime(hour: Int, minute: Int) = setPlaybackTime(hour, minute)
            },
        )
        // updateCurrentConfig saves immediately but does not reschedule; the choice controller
        // asks for that separately through requestRoutineConfigReschedule.
        routineChoiceController = RoutineChoiceController(
            activity = this,
            mediaPreviewController = mediaPreviewController,
            callbacks = object : RoutineChoiceController.Callbacks {
                override fun currentConfig(): MorningPrepConfig = currentConfig
                override fun voicePresets(): List<VoicePreset> = voicePresets
                override fun styleOptions(): List<RoutineStyleOption> = styleOptions
                override fun durationOptions(): List<RoutineDurationOption> = durationOptions
                override fun updateCurrentConfig(config: MorningPrepConfig) {
                    currentConfig = config
                    repository.saveConfig(currentConfig)
                }
                override fun requestRoutineConfigReschedule() = this@MainActivity.requestRoutineConfigReschedule()
                override fun renderVoicePresetEditor() = this@MainActivity.renderVoicePresetEditor()
                override fun renderBgmPresetEditor() = this@MainActivity.renderBgmPresetEditor()
                override fun renderVoiceMix() = this@MainActivity.renderVoiceMix()
                override fun setStyleValue(label: String) = routineEditorController.setStyleValue(label)
                override fun setDurationValue(label: String) = routineEditorController.setDurationValue(label)
                override fun stopPreview() = this@MainActivity.stopPreview()
            },
        )
        reviewController = ReviewController(
            activity = this,
            logStore = logStore,
            dreamSessionStore = dreamSessionStore,
        )
        settingsController = SettingsController(
            activity = this,
            permissionHelper = permissionHelper,
            diagnosticUiHelper = diagnosticUiHelper,
            callbacks = object : SettingsController.Callbacks {
                override fun isMorningPlaybackActive(): Boolean = this@MainActivity.isMorningPlaybackActive()
                override fun isTestPlaybackScheduled(): Boolean = isTestPlaybackScheduled
                override fun currentConfig(): MorningPrepConfig = currentConfig
                override fun voicePresets(): List<VoicePreset> = voicePresets
                override fun selectMorningVoice(index: Int) = routineChoiceController.selectVoice(index)
                override fun selectMorningBgm(index: Int) = routineChoiceController.selectBgm(index)
                override fun toggleMorningVoicePreview(index: Int): Boolean = routineChoiceController.toggleVoicePreview(index)
                override fun toggleMorningBgmPreview(index: Int): Boolean = routineChoiceController.toggleBgmPreview(index)
                override fun toggleDreamBgmPreview(index: Int, assetPath: String): Boolean =
                    this@MainActivity.toggleDreamBgmPreview(index, assetPath)
                override fun stopPreview() = this@MainActivity.stopPreview()
                override fun refreshSettingsContent() = this@MainActivity.renderSettingsContentSummary()
                override fun refreshDreamPageIfActive() {
                    if (currentTabIndex == 1) this@MainActivity.renderDreamPage()
                }
                override fun openCloudGatewaySettings() = this@MainActivity.cloudGatewayDialogHelper.showDialog()
                override fun openApiKeySettings() = this@MainActivity.apiKeyDialogHelper.showDialog()
                override fun stopMorningPlayback() = this@MainActivity.stopMorningPlayback()
                // Cancelling clears the test flag before the status redraw, so the settings card
                // shows the test button as idle.
                override fun cancelTestPlayback() {
                    SimpleClock(applicationContext).cancelTestAlarm()
                    isTestPlaybackScheduled = false
                    android.widget.Toast.makeText(this@MainActivity, getString(R.string.cancel_test_playback), android.widget.Toast.LENGTH_SHORT).show()
                    renderAppSettingsStatus()
                }
                override fun scheduleTestPlayback() {
                    // ── 测试闹钟：30 秒后触发 ──
                    val clock = SimpleClock(applicationContext)
                    // The test alarm is set 30 seconds ahead. On success, the HH:mm:ss trigger
                    // time goes only to the log, while the toast shows a fixed string. A
                    // PermissionDenied result shows its reason and redraws the status.
                    when (val testResult = clock.setTestAlarm(secondsFromNow = 30)) {
                        is ScheduleResult.Success -> {
                            isTestPlaybackScheduled = true
                            val sdf = java.text.SimpleDateFormat("HH:mm:ss", java.util.Locale.getDefault())
                            val timeStr = sdf.format(java.util.Date(testResult.triggerTimeMillis))
                            android.widget.Toast.makeText(
                                this@MainActivity,
                                getString(R.string.test_playback_set),
                                android.widget.Toast.LENGTH_SHORT,
                            ).show()
                            Log.d(TAG, "Test trigger button pressed, trigger at $timeStr")
                            renderAppSettingsStatus()
                        }
                        is ScheduleResult.PermissionDenied -> {
                            android.widget.Toast.makeText(
                                this@MainActivity,
                                "权限不足：${testResult.reason}",
                                android.widget.Toast.LENGTH_LONG,
                            ).show()
                            renderAppSettingsStatus()
                        }
                        is ScheduleResult.Failed -> {
                            android.widget.Toast.makeText(
                                this@MainActivity,
                                "调度失败：${testResult.reason}",
                                android.widget.Toast.LENGTH_LONG,
                            ).show()
                        }
                    }
                }
                override fun renderStatus() = this@MainActivity.renderAppSettingsStatus()
            },
        )
        dreamEntryController = DreamEntryController(this)
        // isDreamTabActive uses the same index-1 check as the broadcast receivers.
        dreamPageController = DreamPageController(
            activity = this,
            entryController = dreamEntryController,
            sessionStore = dreamSessionStore,
            callbacks = object : DreamPageController.Callbacks {
                override fun isDreamTabActive(): Boolean = currentTabIndex == 1
                override fun toggleDreamBgmPreview(index: Int, assetPath: String): Boolean =
                    this@MainActivity.toggleDreamBgmPreview(index, assetPath)
                override fun stopPreview() = this@MainActivity.stopPreview()
            },
        )
        // The registrar holds the four receivers above. Registration happens in onResume and
        // onLoginCompleted; removal happens in onPause, and in onResume while signed out.
        receiverRegistrar = MainReceiverRegistrar(
            activity = this,
            permissionHelper = permissionHelper,
            exactAlarmReceiver = exactAlarmPermReceiver,
            stateChangeReceiver = stateChangeReceiver,
            playbackStateReceiver = playbackStateReceiver,
            dreamStateReceiver = dreamStateReceiver,
        )
        // Home reads the current* fields through these callbacks on each render, so it never holds
        // its own copy of config, state or job.
        homePageController = HomePageController(
            activity = this,
            callbacks = object : HomePageController.Callbacks {
                override fun currentConfig(): MorningPrepConfig = currentConfig
                override fun currentState(): MorningTalkState = currentState
                override fun currentJob(): GenerationJob = currentJob
                override fun currentVoicePreset(): VoicePreset = this@MainActivity.currentVoicePreset()
                override fun isExactAlarmGranted(): Boolean = this@MainActivity.isExactAlarmGranted()
                override fun isMorningPlaybackActive(): Boolean = this@MainActivity.isMorningPlaybackActive()
                override fun isCloudGatewayReady(): Boolean = cloudGatewayDialogHelper.isReady()
                override fun showTimePicker() = routineDialogController.showHomeTimePicker()
                override fun showPreGenerateDialog() = routineDialogController.showPreGenerateDialog()
                override fun openRoutineEditor() = this@MainActivity.openRoutineEditor()
                override fun startHomePreviewPlayback() = this@MainActivity.startHomePreviewPlayback()
                override fun stopMorningPlayback() = this@MainActivity.stopMorningPlayback()
                override fun togglePrepHintBubble() = bottomNavController.toggleHintBubble()
                override fun showCloudInviteFromHome() =
                    cloudGatewayDialogHelper.showInviteDialog(onSaveSuccess = CloudInviteHomeRefresh(this@MainActivity))
            },
        )
        // isInitializingEditor is exposed here so the editor can tell change events caused by
        // rendering apart from real user edits.
        routineEditorController = RoutineEditorController(
            activity = this,
            callbacks = object : RoutineEditorController.Callbacks {
                override fun currentConfig(): MorningPrepConfig = currentConfig
                override fun currentState(): MorningTalkState = currentState
                override fun currentJob(): GenerationJob = currentJob
                override fun currentVoicePreset(): VoicePreset = this@MainActivity.currentVoicePreset()
                override fun isCloudGatewayReady(): Boolean = cloudGatewayDialogHelper.isReady()
                override fun isExactAlarmGranted(): Boolean = this@MainActivity.isExactAlarmGranted()
                override fun isInitializingEditor(): Boolean = isInitializingEditor
                override fun hasValidPreparedAudio(): Boolean = this@MainActivity.hasValidPreparedAudio()
                override fun hasPreparedAudioAndConfigChanged(): Boolean =
                    this@MainActivity.hasPreparedAudioAndConfigChanged()
                override fun handleAutoPlayChanged(isChecked: Boolean) =
                    this@MainActivity.handleAutoPlayChanged(isChecked)
                override fun autoSaveRoutineEditor() = this@MainActivity.autoSaveRoutineEditor()
                override fun prepareMorningTalk() = this@MainActivity.prepareMorningTalk()
                override fun startHomePreviewPlayback() = this@MainActivity.startHomePreviewPlayback()
                override fun playVoicePreview() = this@MainActivity.playVoicePreview()
                override fun playBgmPreview() = this@MainActivity.playBgmPreview()
                override fun openTimePicker() = routineDialogController.showEditorTimePicker()
                override fun showVoiceChoiceSheet() = routineChoiceController.showVoiceChoiceSheet()
                override fun showBgmChoiceSheet() = routineChoiceController.showBgmChoiceSheet()
                override fun showStyleChoiceSheet() = routineChoiceController.showStyleChoiceSheet()
                override fun showDurationChoiceSheet() = routineChoiceController.showDurationChoiceSheet()
                override fun closeRoutineEditor() = this@MainActivity.closeRoutineEditor()
                // A city written by launchLocationDetection is ignored here because
                // isApplyingDetectedCity is set around that write. A user edit instead drops any
                // pending retry from the settings screen and cancels a running detection, which
                // would otherwise call setLocationCity over the typed city, and then saves.
                override fun onLocationCityChanged() {
                    if (isApplyingDetectedCity) return
                    pendingLocationRetryAfterSettings = false
                    locationDetectJob?.cancel()
                    autoSaveRoutineEditor()
                }
                override fun onDetectLocationClicked() = this@MainActivity.detectLocationFromEditor()
            },
        )
        // The tab index set by onTabChanged is what the dream and receiver checks compare against
        // 1.
        bottomNavController = MainBottomNavController(
            activity = this,
            callbacks = object : MainBottomNavController.Callbacks {
                override fun isRoutineEditorVisible(): Boolean = routineEditorController.isVisible()
                override fun closeRoutineEditor() = this@MainActivity.closeRoutineEditor()
                override fun renderDreamPage() = this@MainActivity.renderDreamPage()
                override fun renderReview() = this@MainActivity.renderReview()
                override fun onTabChanged(index: Int) { currentTabIndex = index }
            },
        )
        updateController = UpdateController(this)
        // Saved values are loaded only after every controller exists and before any setup or
        // render runs, so the first render shows stored data instead of the fields' defaults.
        currentConfig = repository.loadConfig()
        currentState = repository.loadState()
        currentJob = repository.loadGenerationJob()

        // Views and navigation are set up before the login gate. The gate is synced both before
        // the editor setup and again after the first full render.
        setupHomeViews()
        setupBottomNav()
        loginGateController.setup()
        syncLoginGate()
        routineEditorController.setup()
        setupPrepControls()
        setupDreamPageButtons()
        renderAll()
        syncLoginGate()
        // Post-login work runs here when a session already exists; its done flag keeps onResume
        // from repeating it for this activity instance.
        if (cloudGatewayStore.load().isLoggedIn) {
            runPostLoginStartupWork()
        }

        // With the editor open, back closes it, saving only if something changed, instead of
        // leaving the activity.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                if (routineEditorController.isVisible()) {
                    closeRoutineEditor()
                } else {
                    // 临时禁用自身以走默认返回行为，避免递归，之后重新启用。
                    this.isEnabled = false
                    onBackPressedDispatcher.onBackPressed()
                    this.isEnabled = true
                }
            }
        })
    }

    override fun onResume() {
        super.onResume()
        Log.d(TAG, "onResume: refreshing state and permission status")
        // 回到前台时刷新状态与权限显示。
        currentState = repository.loadState()
        currentJob = repository.loadGenerationJob()
        renderAll()
        syncLoginGate()
        // While signed out, receivers are removed and resume stops here. No post-login work, alarm
        // recovery or location retry runs until onLoginCompleted.
        if (!cloudGatewayStore.load().isLoggedIn) {
            receiverRegistrar.unregister()
            return
        }
        runPostLoginStartupWork()
        // 每次回到前台都注册广播接收器，确保后台状态变化后 UI 能实时刷新。
        receiverRegistrar.register()
        // 闹钟恢复逻辑由 MorningResumeCoordinator 处理，此处按返回结果重载、渲染或提前结束。
        val resume = morningResumeCoordinator.recover(currentConfig)
        // recover receives the in-memory config, and its flags decide three things: whether config
        // and state are reloaded, which cards redraw, and whether the rest of onResume is skipped.
        // The reload happens before rendering, so the cards show the recovered values.
        if (resume.reloadConfigAndState) {
            currentConfig = repository.loadConfig()
            currentState = repository.loadState()
        }
        if (resume.renderScheduleCards) {
            renderEditorRoutineCard()
            renderAppSettingsStatus()
            renderHome()
        } else if (resume.renderSettingsOnly) {
            renderAppSettingsStatus()
        }
        if (resume.stopFurtherResumeWork) return

        // 从系统定位设置返回后，若城市仍为空则重拉一次定位。
        if (pendingLocationRetryAfterSettings) {
            // The flag is cleared before the check, so one trip to settings gives at most one
            // retry. A new SystemOff result from that retry sets it again.
            pendingLocationRetryAfterSettings = false
            if (routineEditorController.isLocationCityBlank()) {
                locationDetectJob?.cancel()
                locationDetectJob = locationScope.launch { launchLocationDetection(isManual = true) }
            }
        }
    }

    /**
     * A queued reschedule is flushed with the current config first, so leaving the screen does not
     * drop the alarm update for a recent edit.
     */
    override fun onPause() {
        // 离开前落下尚未执行的配置重排。
        flushRoutineConfigReschedule()
        super.onPause()
        // 离开页面即停止试听。
        stopPreview()
        receiverRegistrar.unregister()
    }

    /**
     * The isInitialized guards let this run even if onCreate stopped before these fields were
     * assigned. Cancelling locationScope also ends any running detection.
     */
    override fun onDestroy() {
        if (::updateController.isInitialized) updateController.cancel()
        if (::routineConfigRescheduler.isInitialized) routineConfigRescheduler.destroy()
        locationScope.cancel()
        super.onDestroy()
    }

    private fun setupHomeViews() {
        homePageController.setup()
    }

    // ==================== 底部导航 ====================

    private fun setupBottomNav() {
        bottomNavController.setup()
    }

    /** 编辑器打开/关闭时同步底部导航。 */
    private fun syncBottomNavForRoutineEditor() {
        bottomNavController.syncForRoutineEditor(routineEditorController.isVisible())
    }

    /**
     * isInitializingEditor stays set across the snapshot and renderRoutineEditor, so control
     * callbacks fired by the render neither save nor reschedule. The snapshot is read from the
     * editor UI before that render.
     */
    private fun openRoutineEditor() {
        bottomNavController.hideAllContent()
        routineEditorController.show(); syncBottomNavForRoutineEditor()
        // 抑制渲染副作用触发重复排程
        isInitializingEditor = true
        // 打开编辑器时记录配置：关闭时比较，只在真实变动才保存重排。
        editorConfigOnOpen = readEditorConfigForCompare()
        renderRoutineEditor()
        isInitializingEditor = false
    }

    /**
     * If editorConfigOnOpen is null, because the editor was not opened or startPrepareMorningTalk
     * cleared it, closing never saves. Closing always lands on the home tab, index 0.
     */
    private fun closeRoutineEditor() {
        stopPreview()
        // 仅当编辑器相对打开时真有变更才保存并重排，无变更即无需重排。
        val current = readEditorConfigForCompare()
        if (editorConfigOnOpen != null && editorConfigOnOpen != current) autoSaveRoutineEditor()
        editorConfigOnOpen = null
        routineEditorController.hide(); bottomNavController.showHomeContent(); currentTabIndex = 0
        syncBottomNavForRoutineEditor()
    }

    /**
     * Equality with currentConfig returns early, so repeated callbacks with unchanged controls
     * queue no reschedule. A real change is saved and queued, and then the action button, settings
     * and home are redrawn.
     */
    private fun autoSaveRoutineEditor() {
        val nextConfig = readConfigFromUi()
        if (nextConfig == currentConfig) return
        currentConfig = nextConfig
        repository.saveConfig(currentConfig)
        requestRoutineConfigReschedule()
        renderEditorMainActionButton()
        renderAppSettingsStatus()
        renderHome()
    }

    /**
     * The initializing flag is passed along so the rescheduler can treat requests raised during
     * rendering differently from real edits.
     */
    private fun requestRoutineConfigReschedule() {
        routineConfigRescheduler.request(currentConfig, isInitializingEditor)
    }

    /**
     * Hands the current in-memory config to the rescheduler so a queued request is carried out
     * now.
     */
    private fun flushRoutineConfigReschedule() {
        routineConfigRescheduler.flush(currentConfig)
    }

    /**
     * Without location permission, this only asks for it and returns, without showing the progress
     * indicator.
     */
    private fun detectLocationFromEditor() {
        if (!permissionHelper.hasLocationPermission()) {
            permissionHelper.requestLocationPermission()
            return
        }
        routineEditorController.setDetectLocationInProgress(true)
        locationDetectJob?.cancel()
        // The progress indicator is reset in finally, so it also clears when this job is cancelled
        // by a city edit or by locationScope.cancel in onDestroy. A job replaced by a newer
        // detection leaves it to that one.
        locationDetectJob = locationScope.launch {
            // MainScope dispatches on Dispatchers.Main rather than immediately, so this body
            // starts only after locationDetectJob has been assigned. The identity check in finally
            // therefore compares against this job.
            try { launchLocationDetection(isManual = true) }
            finally { if (locationDetectJob === coroutineContext[Job]) routineEditorController.setDetectLocationInProgress(false) }
        }
    }

    /** 位置权限授予后重新检测城市。 */
    fun onLocationPermissionGranted() {
        // Replaces any running detection. Unlike detectLocationFromEditor, it neither re-checks
        // permission nor drives the progress indicator.
        locationDetectJob?.cancel()
        locationDetectJob = locationScope.launch {
            launchLocationDetection(isManual = true)
        }
    }

    /**
     * Handles the three LocationResult cases. User-facing toasts and dialogs appear only when
     * isManual is true.
     */
    private suspend fun launchLocationDetection(isManual: Boolean = false) {
        when (val result = LocationDetectionHelper.detectCity(this)) {
            is LocationResult.Success -> {
                try {
                    // The flag covers only setLocationCity, so the editor's city callback skips
                    // its own save. The explicit autoSaveRoutineEditor after it then saves once,
                    // and only if the config really changed.
                    isApplyingDetectedCity = true
                    routineEditorController.setLocationCity(result.city)
                } finally { isApplyingDetectedCity = false }
                autoSaveRoutineEditor()
                if (isManual) Toast.makeText(this, "已定位到 ${result.city}", Toast.LENGTH_SHORT).show()
            }
            is LocationResult.SystemOff -> {
                if (isManual) {
                    // The retry is marked before the dialog opens, so onResume can try again once
                    // the user returns from the system location settings.
                    pendingLocationRetryAfterSettings = true
                    ChenhuaDialog.show(
                        activity = this,
                        title = getString(R.string.location_system_off_title),
                        message = getString(R.string.location_system_off_msg),
                        positiveText = getString(R.string.location_go_settings),
                        onPositive = LocationSettingsAction(this),
                        negativeText = getString(R.string.location_enter_manually),
                    )
                }
            }
            is LocationResult.NoResult -> {
                // A failed lookup is silent when the field already holds a city, so the earlier
                // value stays without a warning.
                val hasCache = !routineEditorController.isLocationCityBlank()
                if (isManual && !hasCache) {
                    Toast.makeText(this, R.string.location_no_result, Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    private fun renderRoutineEditor() {
        routineEditorController.render()
    }

    private fun renderEditorConfig(config: MorningPrepConfig) {
        routineEditorController.renderConfig(config)
    }

    private fun renderVoiceSelectionEditor() {
        routineEditorController.renderVoicePreset()
    }

    private fun renderVoicePresetEditor() = renderVoiceSelectionEditor()

    private fun renderBgmSelectionEditor() {
        routineEditorController.renderBgmPreset()
    }

    private fun renderBgmPresetEditor() = renderBgmSelectionEditor()

    private fun renderEditorRoutineCard() {
        routineEditorController.renderRoutineCard()
    }

    private fun renderEditorScheduleIssue() {
        routineEditorController.renderScheduleIssue()
    }

    private fun renderEditorMainActionButton() {
        routineEditorController.renderMainActionButton()
    }

    /**
     * The in-memory checks run first. The WAV file is validated only when the state says audio
     * exists and the status is READY or SCHEDULED; for example, SCHEDULED with a file that fails
     * validation returns false.
     */
    private fun hasValidPreparedAudio(): Boolean {
        if (!currentState.hasPreparedAudio()) return false
        if (currentState.status != MorningTalkStatus.READY && currentState.status != MorningTalkStatus.SCHEDULED) return false
        return AudioFileValidator.validatePlayableWavFile(repository.audioFileManager.tomorrowMorningAudio).isValid
    }

    /**
     * True only when playable prepared audio exists but its recorded snapshot does not match a
     * snapshot of the current config.
     */
    private fun hasPreparedAudioAndConfigChanged(): Boolean {
        if (!hasValidPreparedAudio()) return false
        return !currentState.audioMatchesSnapshot(currentConfig.toSnapshot())
    }

    private fun renderTopicSummary() {
        routineEditorController.renderTopicSummary()
    }

    private fun setupPrepControls() {
        updateController.setup()
        settingsController.setup()
    }

    /**
     * Reads the dream config from its store on every call. With auto-play on, the subtitle joins
     * the day label, a space, the time label and a fixed suffix; with it off, a fixed hint is
     * used. The music label is a fixed string.
     */
    private fun renderSettingsContentSummary() {
        val dreamConfig = cn.alravio.chenhua.data.dream.DreamConfigStore(this).load()
        val dreamVoice = cn.alravio.chenhua.catalog.DreamVoiceCatalog.find(dreamConfig.voiceId)
        val alarmText = if (currentConfig.autoPlayEnabled) {
            morningPlaybackDayLabel(currentConfig.playbackHour, currentConfig.playbackMinute) + " " + currentConfig.playbackTimeLabel() + " 会响起"
        } else {
            "开启后，晨话会在早晨前先整理好"
        }
        settingsController.renderContentSummary(
            morningVoiceName = currentVoicePreset().name,
            dreamVoiceName = dreamVoice.name,
            bgmLabel = "分别设置",
            autoPlaySubtitle = alarmText,
        )
    }

    private fun dp(value: Int): Int {
        return (value * resources.displayMetrics.density).toInt()
    }

    // ==================== 每日晨读偏好：播放时间 ====================

    private fun setPlaybackTime(hour: Int, minute: Int) {
        // The new time is saved before rescheduling because scheduleOrCancelAlarm hands
        // currentConfig to the auto-play controller and then replaces it with the returned config.
        // The permission dialog is suppressed here; AutoPlaySetupCoordinator continues the setup
        // steps instead.
        currentConfig = currentConfig.copy(
            playbackHour = hour,
            playbackMinute = minute,
        )
        repository.saveConfig(currentConfig)
        // 如果自动播放已开启，更新后重新调度闹钟
        if (currentConfig.autoPlayEnabled) {
            scheduleOrCancelAlarm(showPermissionDialog = false)
            // 重排后继续引导自动播放所需的设置
            AutoPlaySetupCoordinator.continueSetup(this, permissionHelper)
        }
        renderEditorRoutineCard()
        renderAppSettingsStatus()
        renderHome()
        Log.d(TAG, "Playback time updated: ${currentConfig.playbackTimeLabel()}, autoPlay=${currentConfig.autoPlayEnabled}")
    }

    private fun setupDreamPageButtons() {
        dreamPageController.setupButtons()
    }

    /**
     * Only turning auto-play on needs the cloud gateway; turning it off goes straight to saving
     * and scheduleOrCancelAlarm. When the gateway is not ready, the switch is set back to off
     * before the dialog opens, and the config is left unchanged.
     */
    fun handleAutoPlayChanged(isChecked: Boolean) {
        if (isChecked && !cloudGatewayDialogHelper.isReady()) {
            routineEditorController.setAutoPlayChecked(false)
            // 自动播放需要云端：先引导填写，保存后再开启
            ChenhuaDialog.show(
                activity = this,
                title = getString(R.string.dlg_autoplay_need_cloud_title),
                message = getString(R.string.dlg_autoplay_need_cloud_msg),
                positiveText = getString(R.string.dlg_autoplay_go_fill),
                onPositive = {
                    cloudGatewayDialogHelper.showInviteDialog(
                        R.string.dlg_cloud_save_and_enable,
                        AutoPlayEnableAction(this@MainActivity),
                    )
                },
                negativeText = getString(R.string.dlg_autoplay_skip),
            )
            return
        }
        currentConfig = currentConfig.copy(autoPlayEnabled = isChecked)
        repository.saveConfig(currentConfig)
        scheduleOrCancelAlarm(showPermissionDialog = false)
        renderEditorRoutineCard()
        renderAppSettingsStatus()
        renderHome()
        if (currentConfig.autoPlayEnabled) AutoPlaySetupCoordinator.continueSetup(this, permissionHelper)
    }

    /**
     * The outcome replaces both config and state, so any config change made by the auto-play
     * controller becomes the in-memory copy before the three redraws.
     */
    fun scheduleOrCancelAlarm(existingRunId: String = "", showPermissionDialog: Boolean = true) {
        // 清除挂起的编辑防抖重排，由本次调度直接覆盖。
        routineConfigRescheduler.clear()
        val outcome = morningAutoPlayController.scheduleOrCancel(
            config = currentConfig,
            existingRunId = existingRunId,
            showPermissionDialog = showPermissionDialog,
        )
        currentConfig = outcome.config
        currentState = outcome.state
        renderEditorRoutineCard()
        renderAppSettingsStatus()
        renderHome()
    }

    // ==================== 首页 ====================

    private fun renderHome() {
        homePageController.render()
    }

    private fun renderHomeCloudHint() {
        homePageController.renderCloudHint()
    }

    private fun morningPlaybackDayLabel(hour: Int, minute: Int): String =
        HomePageController.playbackDayLabel(hour, minute)

    private fun renderVoiceMix() {
        homePageController.renderVoiceMix()
    }

    private fun renderHomeStatus() {
        homePageController.renderStatus()
    }

    private fun renderHomeGenPanel() {
        homePageController.renderGenerationPanel()
    }

    // ==================== 回顾 Tab ====================

    private fun renderReview() {
        reviewController.render()
    }

    /**
     * Reloads state and job but keeps the in-memory config, so a caller that needs fresh config
     * must load it first, as the state receiver does. The initializing flag covers only the three
     * renders that write editor controls, and the dream page is drawn only when its tab is
     * visible.
     */
    fun renderAll() {
        currentState = repository.loadState()
        currentJob = repository.loadGenerationJob()
        isInitializingEditor = true
        renderEditorConfig(currentConfig)
        renderVoiceSelectionEditor()
        renderBgmSelectionEditor()
        isInitializingEditor = false
        renderEditorRoutineCard()
        renderEditorMainActionButton()
        renderTopicSummary()
        renderCloudGatewayStatus()
        renderApiKeyStatus()
        renderAppSettingsStatus()
        renderDiagnosticSummary()
        renderHome()
        renderReview()
        if (currentTabIndex == 1) renderDreamPage()
    }

    private fun renderApiKeyStatus() = apiKeyDialogHelper.renderStatusButton()
    private fun renderCloudGatewayStatus() = cloudGatewayDialogHelper.renderStatus()

    // ==================== 登录门控 ====================

    private fun syncLoginGate() {
        // Reads the login flag from the store on each call. The guard makes calls made before
        // loginGateController exists do nothing.
        if (!::loginGateController.isInitialized) return
        if (cloudGatewayStore.load().isLoggedIn) showMainContent() else showLoginGate()
    }

    /**
     * The preview check is guarded because the gateway helper, whose login-required callback calls
     * this method, is created before mediaPreviewController.
     */
    private fun showLoginGate() {
        if (!::loginGateController.isInitialized) return
        if (::mediaPreviewController.isInitialized) stopPreview()
        ChenhuaMotion.fadeOut(findViewById<View>(R.id.contentFrame), 0f)
        ChenhuaMotion.fadeOut(findViewById<View>(R.id.bottomNav), 8f)
        findViewById<View>(R.id.tvBottomHintBubble).visibility = View.GONE
        loginGateController.show()
    }

    /**
     * When both controllers exist, bottom-nav visibility follows the editor state; otherwise the
     * nav is simply made visible.
     */
    private fun showMainContent() {
        if (!::loginGateController.isInitialized) return
        ChenhuaMotion.fadeIn(findViewById<View>(R.id.contentFrame), 8f, 240L)
        loginGateController.hide()
        if (::bottomNavController.isInitialized && ::routineEditorController.isInitialized) {
            syncBottomNavForRoutineEditor()
        } else {
            findViewById<android.view.View>(R.id.bottomNav).visibility = android.view.View.VISIBLE
        }
    }

    /**
     * renderAll runs before the gate is lifted, so the main content is already filled in when it
     * fades in.
     */
    private fun onLoginCompleted() {
        renderAll(); showMainContent(); runPostLoginStartupWork()
        // Arms the schedule a resume would, so a new sign-in does not wait for the next resume.
        scheduleOrCancelAlarm(showPermissionDialog = false)
        // onResume returned before registering while signed out, so the receivers start here.
        receiverRegistrar.register()
        Toast.makeText(this, getString(R.string.login_success), Toast.LENGTH_SHORT).show()
    }

    /**
     * 登录后只执行一次的启动流程：更新检查 + 通知权限请求。
     */
    private var postLoginStartupDone = false
    /**
     * The flag is set before the work runs, so a call made during that work returns at once. The
     * flag lives on the instance, so a recreated activity runs the work again.
     */
    private fun runPostLoginStartupWork() {
        if (postLoginStartupDone) return
        postLoginStartupDone = true
        updateController.checkOnStartup()
        permissionHelper.requestNotificationPermissionOnceOnFirstLaunch()
    }

    /**
     * Readiness is evaluated fresh on every call. Then the settings status, dream debug section,
     * content summary and idle update row are redrawn.
     */
    private fun renderAppSettingsStatus() {
        val readiness = AutoPlayReadiness.evaluate(this)
        settingsController.renderStatus(currentConfig, readiness)
        renderDreamDebugSection()
        renderSettingsContentSummary()
        updateController.renderIdle()
    }

    private fun renderDreamDebugSection() {
        dreamPageController.renderDebugSection()
    }

    private fun renderDreamPage() {
        dreamPageController.render()
    }

    private fun playbackStatus(): Pair<Boolean, String> {
        return morningPlaybackController.playbackStatus()
    }

    private fun readEditorConfigForCompare(): MorningPrepConfig {
        return routineEditorController.readConfigFromUi(currentConfig)
    }

    private fun readConfigFromUi(): MorningPrepConfig {
        return routineEditorController.readConfigFromUi(currentConfig)
    }

    /**
     * The invite dialog's save callback calls this method again, so after the gateway is saved the
     * whole sequence runs from the top.
     */
    private fun prepareMorningTalk() {
        // 云端未就绪时先引导，保存后再发起准备
        if (!cloudGatewayDialogHelper.isReady()) {
            cloudGatewayDialogHelper.showInviteDialog(R.string.dlg_cloud_save_and_prepare, { prepareMorningTalk() })
            return
        }
        // 本地显示为生成中、但该目标时间没有正在运行的任务时，将其标记为失败后再继续。
        val targetConfig = readConfigFromUi()
        // Example: the loaded job is RUNNING, the state is not FAILED, and the job store has no
        // running job for the next playback time. The state is then marked failed and reloaded, so
        // the running check below no longer blocks. If the store does have such a job, nothing is
        // marked and the toast below is shown.
        val directTarget = SimpleClock.nextPlaybackTimeMillis(targetConfig.playbackHour, targetConfig.playbackMinute)
        if (currentJob.status == GenerationJobStatus.RUNNING && currentState.status != MorningTalkStatus.FAILED &&
            MorningGenerationJobStore(this).loadLatestRunningForTarget(directTarget) == null) {
            Log.w(TAG, "Manual morning preparation superseding stale running UI state jobId=${currentJob.id} target=$directTarget")
            repository.markFailedState("manual_prepare_superseded_stale_running", currentJob, directTarget)
            currentState = repository.loadState()
            currentJob = repository.loadGenerationJob()
        }
        // 本地已在生成中时不重复启动准备。
        if (currentJob.status == GenerationJobStatus.RUNNING && currentState.status != MorningTalkStatus.FAILED) {
            Toast.makeText(this, "晨话正在生成中", Toast.LENGTH_SHORT).show()
            return
        }
        // 日程/待办话题需日历权限：无权限时先请求，配置暂存在 pendingPrepareConfig。
        val uiConfig = readConfigFromUi()
        if (needsCalendarPermission(uiConfig) && !permissionHelper.hasCalendarPermission()) {
            currentConfig = uiConfig; repository.saveConfig(currentConfig)
            pendingPrepareConfig = uiConfig
            permissionHelper.calendarPermissionLauncher.launch(android.Manifest.permission.READ_CALENDAR)
            return
        }
        startPrepareMorningTalk(uiConfig)
    }

    /**
     * 启动后台晨话准备，成功后关闭编辑器并刷新界面。
     */
    fun startPrepareMorningTalk(config: MorningPrepConfig) {
        // 云端未就绪时先引导用户完成云端设置。
        if (!cloudGatewayDialogHelper.isReady()) {
            // This method is public, so gateway readiness is checked again here. This path shows
            // the guide dialog rather than the invite dialog.
            cloudGatewayDialogHelper.showGuideDialog()
            return
        }
        currentConfig = config
        repository.saveConfig(currentConfig)

        // prepTriggeredManually is stored as true before the preparation service is started, and
        // put back if the start fails.
        val wasTriggeredManually = repository.loadState().prepTriggeredManually
        // Each save reloads the state first, so only prepTriggeredManually changes. On failure,
        // the earlier value is written back and the method returns before the editor is closed.
        repository.saveState(repository.loadState().copy(prepTriggeredManually = true))
        val result = try {
            morningPreparationStarter.start(config)
        } catch (e: Exception) {
            repository.saveState(repository.loadState().copy(prepTriggeredManually = wasTriggeredManually))
            Log.e(TAG, "Failed to start morning preparation service: ${e.message}", e)
            Toast.makeText(this, "启动后台准备失败", Toast.LENGTH_SHORT).show()
            return
        }
        // 关闭编辑器并刷新 UI
        editorConfigOnOpen = null
        // editorConfigOnOpen was cleared above, so closeRoutineEditor does not auto-save a config
        // that was just saved. Job and state are then reloaded from the repository so the panels
        // show what the start left there.
        closeRoutineEditor()
        currentJob = repository.loadGenerationJob()
        currentState = repository.loadState()
        renderEditorRoutineCard()
        renderAppSettingsStatus()
        renderMainActionButton()
        renderHomeGenPanel()
        renderHome()
        Toast.makeText(this, "晨话已开始后台准备", Toast.LENGTH_SHORT).show()
        Log.d(TAG, "Manual morning talk preparation started via service, runId=${result.runId}")
    }

    /** 判断生成的话题是否需要日历权限。 */
    private fun needsCalendarPermission(config: MorningPrepConfig): Boolean =
        config.topics.any { it == "schedule" || it == "todo" }

    private fun formatShortTime(millis: Long): String =
        SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date(millis))

    private fun mapErrorToUserMessage(errorMessage: String): String = when {
        errorMessage.contains("timeout", true) || errorMessage.contains("connect", true) ||
        errorMessage.contains("network", true) || errorMessage.contains("unreachable", true) -> getString(R.string.error_network)
        errorMessage.contains("invalid_auth", true) ||
        errorMessage.contains("missing_auth", true) || errorMessage.contains("account_disabled", true) -> getString(R.string.error_auth_invalid)
        errorMessage.contains("invite", true) || errorMessage.contains("invalid_invite", true) -> getString(R.string.error_invite_invalid)
        errorMessage.contains("quota", true) || errorMessage.contains("exceeded", true) -> getString(R.string.error_quota)
        errorMessage.contains("busy", true) || errorMessage.contains("unavailable", true) -> getString(R.string.error_cloud_busy)
        errorMessage.contains("permission", true) -> getString(R.string.error_permission)
        else -> getString(R.string.error_default)
    }

    /**
     * Redraws the editor action button together with the diagnostic summary;
     * startPrepareMorningTalk calls it after a successful start.
     */
    private fun renderMainActionButton() {
        renderEditorMainActionButton()
        renderDiagnosticSummary()
    }

    // 试听播放由 MediaPreviewController 统一管理。
    private fun playVoicePreview() {
        // Pressing again while the editor voice preview plays stops it. The editor button switches
        // to playing only when playback actually starts, so an unavailable resource leaves the
        // button as it was and shows a toast.
        if (mediaPreviewController.isTypeActive(PREVIEW_TYPE_EDITOR_VOICE)) { stopPreview(); return }
        val started = mediaPreviewController.playRawResource(
            type = PREVIEW_TYPE_EDITOR_VOICE,
            index = 0,
            resId = currentVoicePreset().previewResId,
            onUnavailable = { android.widget.Toast.makeText(this, "试听音频不可用", android.widget.Toast.LENGTH_SHORT).show() },
        )
        if (started) {
            routineEditorController.setVoicePreviewPlaying()
        }
    }

    private fun toggleDreamBgmPreview(index: Int, assetPath: String): Boolean {
        // The error callback only logs, so an asset that fails to play produces no toast here. The
        // returned flag comes from toggleAsset.
        return mediaPreviewController.toggleAsset(
            type = PREVIEW_TYPE_DREAM_BGM,
            index = index,
            assetPath = assetPath,
            onUnavailable = DreamBgmPreviewErrorLogger,
        )
    }

    /**
     * Single stop for every preview type. It is called on pause, when the editor closes, when a
     * new location dialog flow is not involved, and when the login gate appears.
     */
    private fun stopPreview() {
        mediaPreviewController.stop()
    }

    private fun resetPreviewButtons() {
        if (::routineEditorController.isInitialized) {
            routineEditorController.resetPreviewButtons()
        }
    }

    /**
     * Same toggle as playVoicePreview, but it plays the asset of the currently selected background
     * music, and its failure toast includes the exception message.
     */
    private fun playBgmPreview() {
        if (mediaPreviewController.isTypeActive(PREVIEW_TYPE_EDITOR_BGM)) { stopPreview(); return }
        val preset = BgmCatalog.find(currentConfig.bgmId)
        val started = mediaPreviewController.playAsset(
            type = PREVIEW_TYPE_EDITOR_BGM,
            index = 0,
            assetPath = preset.assetPath,
            onUnavailable = { e -> android.widget.Toast.makeText(this, "背景音乐试听不可用: ${e.message}", android.widget.Toast.LENGTH_SHORT).show() },
        )
        if (started) {
            routineEditorController.setBgmPreviewPlaying()
        }
    }
    private fun startHomePreviewPlayback() {
        morningPlaybackController.startHomePreviewPlayback()
    }


    // ==================== Helpers ====================
    private fun renderListenButton() { homePageController.renderListenButton() }
    /**
     * The playing flag is the first element of the pair returned by playbackStatus.
     */
    private fun isMorningPlaybackActive(): Boolean = playbackStatus().first
    private fun stopMorningPlayback() { morningPlaybackController.stopMorningPlayback() }
    private fun isExactAlarmGranted(): Boolean = permissionHelper.isExactAlarmGranted()
    private fun renderDiagnosticSummary() { diagnosticUiHelper.renderSummary() }

    /**
     * Distinct preview keys let isTypeActive tell the editor voice, editor music and dream music
     * previews apart. TAG is public and used for every log line here.
     */
    companion object {
        const val TAG = "MorningTalk"
        private const val PREVIEW_TYPE_EDITOR_VOICE = "editor_voice"
        private const val PREVIEW_TYPE_EDITOR_BGM = "editor_bgm"
        private const val PREVIEW_TYPE_DREAM_BGM = "dream_bgm"
    }
}

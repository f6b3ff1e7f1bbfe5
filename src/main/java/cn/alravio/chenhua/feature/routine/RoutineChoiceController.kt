/*
 * Drives the routine settings sheets for voice, background music, script style and target
 * duration, and writes each pick back into the shared routine config. Each show method highlights
 * the entry whose id or seconds match the current config, and the sheet calls back into the select
 * and toggle methods with a list index. Select methods re-read the option lists, so an index is
 * only valid while those lists keep their order. Each update then requests a reschedule and
 * refreshes the related UI through the host callbacks.
 */
package cn.alravio.chenhua.feature.routine

import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import cn.alravio.chenhua.ChenhuaChoiceSheet
import cn.alravio.chenhua.ChoiceSheetItem
import cn.alravio.chenhua.MorningPrepConfig
import cn.alravio.chenhua.catalog.BgmCatalog
import cn.alravio.chenhua.catalog.VoicePreset
import cn.alravio.chenhua.feature.playback.MediaPreviewController

internal class RoutineChoiceController(
    private val activity: AppCompatActivity,
    private val mediaPreviewController: MediaPreviewController,
    private val callbacks: Callbacks
) {

    /**
     * The host owns the config state: currentConfig and updateCurrentConfig are read and replaced
     * here, and the other members supply option lists or refresh the UI.
     */
    interface Callbacks {
        fun currentConfig(): MorningPrepConfig
        fun updateCurrentConfig(config: MorningPrepConfig)
        fun voicePresets(): List<VoicePreset>
        fun styleOptions(): List<RoutineStyleOption>
        fun durationOptions(): List<RoutineDurationOption>
        fun requestRoutineConfigReschedule()
        fun stopPreview()
        fun renderVoicePresetEditor()
        fun renderBgmPresetEditor()
        fun renderVoiceMix()
        fun setStyleValue(label: String)
        fun setDurationValue(label: String)
    }

    fun showVoiceChoiceSheet() {
        val current = callbacks.currentConfig()
        val voices = callbacks.voicePresets()
        // If the saved voice id is not in the list, indexOfFirst gives -1 and the coercion
        // highlights the first entry instead.
        val currentIndex = voices.indexOfFirst { it.id == current.voiceId }.coerceAtLeast(0)
        ChenhuaChoiceSheet.show(
            activity = activity,
            title = "选择声音",
            items = voices.map { ChoiceSheetItem(title = it.name, description = it.description) },
            currentIndex = currentIndex,
            onSelected = { index -> selectVoice(index) },
            onPreview = { index -> toggleVoicePreview(index) },
            onStopPreview = { callbacks.stopPreview() }
        )
    }

    fun showBgmChoiceSheet() {
        val current = callbacks.currentConfig()
        val bgms = BgmCatalog.list()
        // BGM options come from the catalog rather than the callbacks, and selectBgm and
        // toggleBgmPreview read the same catalog list so their indices line up.
        val currentIndex = bgms.indexOfFirst { it.id == current.bgmId }.coerceAtLeast(0)
        ChenhuaChoiceSheet.show(
            activity = activity,
            title = "选择背景音乐",
            items = bgms.map { ChoiceSheetItem(title = it.name, description = it.description) },
            currentIndex = currentIndex,
            onSelected = { index -> selectBgm(index) },
            onPreview = { index -> toggleBgmPreview(index) },
            onStopPreview = { callbacks.stopPreview() }
        )
    }

    fun showStyleChoiceSheet() {
        val current = callbacks.currentConfig()
        val styles = callbacks.styleOptions()
        val currentIndex = styles.indexOfFirst { it.id == current.scriptStyle }.coerceAtLeast(0)
        ChenhuaChoiceSheet.show(
            activity = activity,
            title = "选择风格",
            items = styles.map { ChoiceSheetItem(title = it.label) },
            currentIndex = currentIndex,
            onSelected = { index -> selectStyle(index) }
        )
    }

    fun showDurationChoiceSheet() {
        val current = callbacks.currentConfig()
        val durations = callbacks.durationOptions()
        // Durations match on seconds, so a saved value that no option carries highlights index 0.
        val currentIndex = durations.indexOfFirst { it.seconds == current.targetDurationSeconds }.coerceAtLeast(0)
        ChenhuaChoiceSheet.show(
            activity = activity,
            title = "选择时长",
            items = durations.map { ChoiceSheetItem(title = it.label) },
            currentIndex = currentIndex,
            onSelected = { index -> selectDuration(index) }
        )
    }

    fun selectVoice(index: Int) {
        val selected = callbacks.voicePresets()[index]
        // The new config is stored before the reschedule, so anything the later callbacks read
        // from currentConfig already holds the new voice.
        callbacks.updateCurrentConfig(callbacks.currentConfig().copy(voiceId = selected.id))
        callbacks.requestRoutineConfigReschedule()
        callbacks.renderVoicePresetEditor()
        callbacks.stopPreview()
        callbacks.renderVoiceMix()
    }

    fun selectBgm(index: Int) {
        val selected = BgmCatalog.list()[index]
        callbacks.updateCurrentConfig(callbacks.currentConfig().copy(bgmId = selected.id))
        callbacks.requestRoutineConfigReschedule()
        callbacks.renderBgmPresetEditor()
        callbacks.stopPreview()
        callbacks.renderVoiceMix()
    }

    fun selectStyle(index: Int) {
        val selected = callbacks.styleOptions()[index]
        callbacks.updateCurrentConfig(callbacks.currentConfig().copy(scriptStyle = selected.id))
        callbacks.requestRoutineConfigReschedule()
        // Style and duration only update their displayed label; they don't re-render an editor or
        // stop a preview.
        callbacks.setStyleValue(selected.label)
    }

    fun selectDuration(index: Int) {
        val selected = callbacks.durationOptions()[index]
        callbacks.updateCurrentConfig(callbacks.currentConfig().copy(targetDurationSeconds = selected.seconds))
        callbacks.requestRoutineConfigReschedule()
        callbacks.setDurationValue(selected.label)
    }

    fun toggleVoicePreview(index: Int): Boolean {
        val voice = callbacks.voicePresets()[index]
        // The toggle result is returned to the sheet. The type key plus index identify this
        // preview, so voice and BGM previews at the same index stay distinct. The trailing lambda
        // is the failure callback.
        return mediaPreviewController.toggleRawResource(
            type = PREVIEW_TYPE_CHOICE_VOICE,
            index = index,
            resId = voice.previewResId
        ) {
            Toast.makeText(activity, "试听音频不可用", Toast.LENGTH_SHORT).show()
        }
    }

    fun toggleBgmPreview(index: Int): Boolean {
        val bgm = BgmCatalog.list()[index]
        return mediaPreviewController.toggleAsset(
            type = PREVIEW_TYPE_CHOICE_BGM,
            index = index,
            assetPath = bgm.assetPath
        ) {
            // Here the failure callback receives an error, and its message is appended to the
            // toast.
            Toast.makeText(activity, "背景音乐试听不可用: ${it.message}", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * These are the preview type keys passed to MediaPreviewController, one per previewable sheet.
     */
    private companion object {
        const val PREVIEW_TYPE_CHOICE_VOICE = "choice_voice"
        const val PREVIEW_TYPE_CHOICE_BGM = "choice_bgm"
    }
}

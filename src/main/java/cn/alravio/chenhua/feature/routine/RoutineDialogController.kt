/*
 * Shows the routine dialogs for an activity and hands every decision and side effect to the host's
 * Callbacks. The pre-generate confirmation is gated on the cloud gateway: if it is not ready, the
 * invite is shown, and after a successful save the same method runs again. Both time-picker entry
 * points open one shared sheet, seeded from the current config, which reports the chosen hour and
 * minute back through updatePlaybackTime.
 */
package cn.alravio.chenhua.feature.routine

import androidx.appcompat.app.AppCompatActivity

import cn.alravio.chenhua.ChenhuaDialog
import cn.alravio.chenhua.ChenhuaTimeSheet
import cn.alravio.chenhua.MorningPrepConfig
import cn.alravio.chenhua.R

class RoutineDialogController(
    private val activity: AppCompatActivity,
    private val callbacks: Callbacks,
) {
    interface Callbacks {
        fun isCloudGatewayReady(): Boolean
        fun showCloudInvite(onSaveSuccess: () -> Unit)
        fun prepareMorningTalk()
        fun updatePlaybackTime(hour: Int, minute: Int)
        fun currentConfig(): MorningPrepConfig
    }

    fun showPreGenerateDialog() {
        if (!callbacks.isCloudGatewayReady()) {
            // The retry runs only after a successful save, and it checks the gateway again, so the
            // confirmation never appears while the gateway is still not ready.
            callbacks.showCloudInvite { showPreGenerateDialog() }
            return
        }
        ChenhuaDialog.show(
            activity,
            title = activity.getString(R.string.dialog_pre_gen_title),
            message = activity.getString(R.string.dialog_pre_gen_msg),
            positiveText = activity.getString(R.string.dialog_confirm_gen),
            onPositive = callbacks::prepareMorningTalk,
            negativeText = activity.getString(R.string.dialog_cancel),
        )
    }

    fun showEditorTimePicker() = showTimeSheet()

    fun showHomeTimePicker() = showTimeSheet()

    private fun showTimeSheet() {
        // The config is read on every open, so the sheet starts at whatever playback time the host
        // holds at that moment.
        val config = callbacks.currentConfig()
        ChenhuaTimeSheet.show(
            activity,
            title = "选择晨话时间",
            initialHour = config.playbackHour,
            initialMinute = config.playbackMinute,
            onConfirm = callbacks::updatePlaybackTime,
        )
    }
}

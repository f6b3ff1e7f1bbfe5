/*
 * Guides the user to the first missing requirement for auto-play, showing at most one prompt per
 * call. It re-evaluates readiness, stops while the gateway is not ready, then checks exact alarms,
 * battery optimization and OEM autostart in that fixed order. Later gaps surface only on later
 * calls.
 */
package cn.alravio.chenhua

import android.app.Activity

/**
 * 自动播放初始化串联器。
 * 邀请码就绪后，引导第一个未授予的权限，已授予的自动跳过。
 */
object AutoPlaySetupCoordinator {

    /**
     * 串联检查并引导缺失权限。
     * 依次检查：精确闹钟 → 电池白名单 → OEM 指引。
     */
    fun continueSetup(activity: Activity, permissionHelper: PermissionHelper) {
        val readiness = AutoPlayReadiness.evaluate(activity)
        if (!readiness.inviteReady) return

        if (!readiness.exactAlarmGranted) {
            ChenhuaDialog.show(
                activity = activity,
                title = activity.getString(R.string.dlg_exact_alarm_title),
                message = activity.getString(R.string.dlg_exact_alarm_msg),
                positiveText = activity.getString(R.string.dlg_exact_alarm_go_settings),
                onPositive = { permissionHelper.requestExactAlarmPermission() },
                negativeText = activity.getString(R.string.dlg_exact_alarm_later)
            )
        } else if (!readiness.batteryOptIgnored) {
            permissionHelper.requestIgnoreBatteryOptimizations()
        } else if (!readiness.oemOpened && OemAutoStartHelper.isOemDetected()) {
            OemAutoStartHelper.showOemGuideDialog(activity)
        }
    }
}

/*
 * Re-runs the alarm scheduling call only when auto-play is enabled, then re-renders every view.
 */
package cn.alravio.chenhua

internal class CloudInviteHomeRefresh(
    private val activity: MainActivity
) : () -> Unit {
    override fun invoke() {
        with(activity) {
            if (currentConfig.autoPlayEnabled) {
                scheduleOrCancelAlarm("", false)
            }
            renderAll()
        }
    }
}

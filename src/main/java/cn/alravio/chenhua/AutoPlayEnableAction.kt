/*
 * Checks the auto-play box in the routine editor, then runs the activity's auto-play change
 * handling.
 */
package cn.alravio.chenhua

internal class AutoPlayEnableAction(
    private val activity: MainActivity
) : () -> Unit {
    override fun invoke() {
        with(activity) {
            routineEditorController.setAutoPlayChecked(true)
            handleAutoPlayChanged(true)
        }
    }
}

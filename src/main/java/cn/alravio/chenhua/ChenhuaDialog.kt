package cn.alravio.chenhua

import android.app.Activity
import android.view.View
import androidx.appcompat.app.AlertDialog

/**
 * A modal dialog with a message or a custom view. Each button given runs its callback; the dialog
 * closes on any button.
 */
object ChenhuaDialog {
    fun show(
        activity: Activity,
        title: String,
        message: String? = null,
        content: View? = null,
        positiveText: String,
        onPositive: () -> Unit,
        negativeText: String? = null,
        onNegative: (() -> Unit)? = null,
        neutralText: String? = null,
        onNeutral: (() -> Unit)? = null,
    ) {
        val builder = AlertDialog.Builder(activity)
            .setTitle(title)
            .setPositiveButton(positiveText) { _, _ -> onPositive() }
        if (message != null) builder.setMessage(message)
        if (content != null) builder.setView(content)
        if (negativeText != null) builder.setNegativeButton(negativeText) { _, _ -> onNegative?.invoke() }
        if (neutralText != null) builder.setNeutralButton(neutralText) { _, _ -> onNeutral?.invoke() }
        builder.show()
    }
}

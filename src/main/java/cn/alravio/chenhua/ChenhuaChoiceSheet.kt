package cn.alravio.chenhua

import android.app.Activity
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import com.google.android.material.bottomsheet.BottomSheetDialog

data class ChoiceSheetItem(val title: String, val description: String = "")

/**
 * A bottom sheet with one row per item; the current row is marked (-1 marks none). A row tap
 * closes the sheet and reports the index. With onPreview each row gets a play/stop button, and any
 * dismissal calls onStopPreview.
 */
object ChenhuaChoiceSheet {
    fun show(
        activity: Activity,
        title: String,
        items: List<ChoiceSheetItem>,
        currentIndex: Int,
        onSelected: (Int) -> Unit,
        onPreview: ((Int) -> Boolean)? = null,
        onStopPreview: (() -> Unit)? = null,
    ) {
        val dialog = BottomSheetDialog(activity)
        val padding = (16 * activity.resources.displayMetrics.density).toInt()
        val list = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(padding, padding, padding, padding)
            addView(TextView(activity).apply { text = title; textSize = 18f })
        }
        val previewButtons = mutableListOf<TextView>()
        items.forEachIndexed { index, item ->
            val row = LinearLayout(activity).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                setOnClickListener {
                    dialog.dismiss()
                    onSelected(index)
                }
            }
            row.addView(TextView(activity).apply {
                val mark = if (index == currentIndex) "✓ " else ""
                text = if (item.description.isBlank()) mark + item.title else "$mark${item.title}\n${item.description}"
                setPadding(0, padding / 2, 0, padding / 2)
            }, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
            if (onPreview != null) {
                val button = TextView(activity).apply {
                    text = activity.getString(R.string.listen_clip)
                    setPadding(padding, padding / 2, 0, padding / 2)
                }
                button.setOnClickListener {
                    val playing = onPreview(index)
                    previewButtons.forEach { it.text = activity.getString(R.string.listen_clip) }
                    if (playing) button.text = activity.getString(R.string.stop_playback)
                }
                previewButtons += button
                row.addView(button)
            }
            list.addView(row)
        }
        dialog.setOnDismissListener { onStopPreview?.invoke() }
        dialog.setContentView(ScrollView(activity).apply { addView(list) })
        dialog.show()
    }
}

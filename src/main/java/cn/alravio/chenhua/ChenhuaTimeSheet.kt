package cn.alravio.chenhua

import android.app.Activity
import android.widget.NumberPicker

object ChenhuaTimeSheet {
    fun show(
        activity: Activity,
        title: String,
        initialHour: Int,
        initialMinute: Int,
        onConfirm: (Int, Int) -> Unit,
    ) {
        val view = activity.layoutInflater.inflate(R.layout.dialog_time_picker, null)
        val hourPicker = view.findViewById<NumberPicker>(R.id.dialogNpHour).apply {
            minValue = 0
            maxValue = 23
            value = initialHour
        }
        val minutePicker = view.findViewById<NumberPicker>(R.id.dialogNpMinute).apply {
            minValue = 0
            maxValue = 59
            value = initialMinute
        }
        ChenhuaDialog.show(
            activity = activity,
            title = title,
            content = view,
            positiveText = "确定",
            onPositive = { onConfirm(hourPicker.value, minutePicker.value) },
            negativeText = "取消",
        )
    }
}

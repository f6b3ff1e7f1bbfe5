package cn.alravio.chenhua

import android.widget.EditText

object ChenhuaTypography {
    fun styleEditText(editText: EditText) {
        editText.textSize = 15f
    }
}

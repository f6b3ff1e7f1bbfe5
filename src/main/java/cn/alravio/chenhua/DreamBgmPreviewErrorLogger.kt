/*
 * Logs a failed dream BGM preview as a warning, with only the exception message.
 */
package cn.alravio.chenhua

import android.util.Log

internal object DreamBgmPreviewErrorLogger : (Exception) -> Unit {
    override fun invoke(error: Exception) {
        Log.w("MorningTalk", "Dream BGM preview failed: ${error.message}")
    }
}

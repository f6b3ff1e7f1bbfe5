/*
 * Builds the diagnostics UI of the main screen around MorningRunLogStore: a summary label, a
 * clipboard copy of that same summary, and a feedback flow. The flow lists up to five recent runs
 * and lets the user pick one. It then opens a form whose answers are packed into a UserFeedback
 * and written back to the store under that run's runId. showFeedbackForm is internal, so other
 * code can open the form directly for a known run and supply its own onSaved callback.
 */
package cn.alravio.chenhua

import android.app.AlertDialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.text.InputType
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import cn.alravio.chenhua.catalog.VoiceCatalog
import cn.alravio.chenhua.generation.MorningRunLogStore
import cn.alravio.chenhua.generation.UserFeedback

internal class DiagnosticUiHelper(
    private val activity: MainActivity,
    private val logStore: MorningRunLogStore
) {
    fun setup() {
    }

    fun renderSummary() {
        activity.findViewById<TextView>(R.id.tvDiagnosticSummary).text = logStore.buildDiagnosticSummary()
    }

    fun showFeedbackDialog() {
        // At most five runs are loaded, and an empty result stops here with a toast, so the picker
        // is never shown without entries.
        val runs = logStore.loadRecent(5)
        if (runs.isEmpty()) {
            Toast.makeText(activity, "尚无诊断记录，请先准备一次晨话", Toast.LENGTH_SHORT).show()
            return
        }
        val labels = runs.mapIndexed { index, run ->
            val status = when {
                run.playedPreparedAudio -> "已播放"
                run.playedFallback -> "备用音频"
                run.generationSuccess -> "生成成功"
                run.errorMessage.isNotBlank() -> "生成失败"
                else -> ""
            }
            "#${index + 1}  ${MorningRunLogStore.formatShortTime(run.targetPlaybackMillis)}  ${VoiceCatalog.find(run.voiceId).name}  $status"
        }.toTypedArray()
        // The clicked index `which` lines up with runs because labels were mapped from runs in the
        // same order. The picker passes a no-op onSaved because nothing here needs refreshing.
        AlertDialog.Builder(activity)
            .setTitle("选择要反馈的记录")
            .setAdapter(ArrayAdapter(activity, android.R.layout.simple_list_item_1, labels)) { _, which ->
                showFeedbackForm(runs[which].runId) { }
            }
            .setNegativeButton("取消", null)
            .show()
    }

    fun copySummary() {
        val clipboard = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        clipboard.setPrimaryClip(ClipData.newPlainText("晨话诊断摘要", logStore.buildDiagnosticSummary()))
        Toast.makeText(activity, "诊断摘要已复制到剪贴板", Toast.LENGTH_SHORT).show()
    }

    internal fun showFeedbackForm(runId: String, onSaved: () -> Unit) {
        // Converts 20 dp to pixels, for example 60 at density 3.0, while the top padding of 8 is
        // in raw pixels.
        val padding = (20 * activity.resources.displayMetrics.density).toInt()
        val container = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(padding, 8, padding, 0)
        }

        val wokeSpinner = Spinner(activity).apply {
            adapter = ArrayAdapter(activity, android.R.layout.simple_spinner_item, arrayOf("未反馈", "成功醒来", "未醒来"))
        }
        container.addView(TextView(activity).apply { text = "是否醒来"; setPadding(0, 0, 0, 4) })
        container.addView(wokeSpinner)

        val reSleepSpinner = Spinner(activity).apply {
            adapter = ArrayAdapter(activity, android.R.layout.simple_spinner_item, arrayOf("未反馈", "没有再次入睡", "又睡着了"))
        }
        container.addView(TextView(activity).apply { text = "是否再次入睡"; setPadding(0, 12, 0, 4) })
        container.addView(reSleepSpinner)

        val rememberedCountInput = EditText(activity).apply {
            hint = "记住了几个信息点 (0-5)，留空不填"
            // The number input class limits the keyboard to digits, but the text is still parsed
            // with toIntOrNull on save.
            inputType = InputType.TYPE_CLASS_NUMBER
            ChenhuaTypography.styleEditText(this)
        }
        container.addView(TextView(activity).apply {
            text = "记住了几个信息点"
            setPadding(0, 12, 0, 4)
        })
        container.addView(rememberedCountInput)

        val voiceFeelInput = EditText(activity).apply {
            hint = "如：柔和舒服 / 有些尖锐 / 声音太轻"
            ChenhuaTypography.styleEditText(this)
        }
        container.addView(TextView(activity).apply {
            text = "声音感受"
            setPadding(0, 12, 0, 4)
        })
        container.addView(voiceFeelInput)

        val bgmFeelInput = EditText(activity).apply {
            hint = "如：过渡自然 / 空白太长 / 背景音乐太响"
            ChenhuaTypography.styleEditText(this)
        }
        container.addView(TextView(activity).apply {
            text = "背景音乐感受"
            setPadding(0, 12, 0, 4)
        })
        container.addView(bgmFeelInput)

        val notesInput = EditText(activity).apply {
            hint = "其他感受"
            ChenhuaTypography.styleEditText(this)
        }
        container.addView(TextView(activity).apply {
            text = "备注"
            setPadding(0, 12, 0, 4)
        })
        container.addView(notesInput)

        // Nothing is read from the widgets until Save is pressed, so cancelling writes nothing. On
        // save, " 3 " is trimmed and stored as 3, while blank or non-numeric text becomes -1, and
        // every free-text field is trimmed before storage.
        ChenhuaDialog.show(
            activity = activity,
            title = "记录今早感受",
            content = container,
            positiveText = "保存",
            onPositive = {
                val wokeValue = when (wokeSpinner.selectedItemPosition) {
                    // Spinner position 0 is the unanswered option and maps to null. Position 1
                    // means woke up (true) and position 2 means did not wake (false).
                    1 -> true
                    2 -> false
                    else -> null
                }
                val reSleepValue = when (reSleepSpinner.selectedItemPosition) {
                    // The mapping is inverted relative to the first spinner: position 1 means did
                    // not fall asleep again, so false, and position 2 means fell asleep again, so
                    // true.
                    1 -> false
                    2 -> true
                    else -> null
                }
                val rawRemembered = rememberedCountInput.text.toString().trim()
                // -1 marks the count as not filled in
                val rememberedCount = rawRemembered.toIntOrNull() ?: -1
                logStore.updateFeedback(
                    runId,
                    UserFeedback(
                        wokeUp = wokeValue,
                        fellAsleepAgain = reSleepValue,
                        rememberedInfoCount = rememberedCount,
                        voiceFeel = voiceFeelInput.text.toString().trim(),
                        bgmBufferFeel = bgmFeelInput.text.toString().trim(),
                        notes = notesInput.text.toString().trim()
                    )
                )
                onSaved()
                Toast.makeText(activity, "感受已记录", Toast.LENGTH_SHORT).show()
            },
            negativeText = "取消"
        )
    }
}

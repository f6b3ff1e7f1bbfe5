/*
 * Builds and drives a dialog for entering three API keys and picking the text, search and voice
 * providers, and keeps the settings button label in sync with which keys exist. Keys go through
 * ApiKeyStore, while provider choices are stored as display labels in the
 * chenhua_advanced_providers preferences. When the dialog opens, each spinner's selection comes
 * from getStoredProviderCompat, which also rewrites legacy stored names to current labels. Saving
 * writes non-blank keys and the three selections, then re-renders the button; clearing wipes the
 * keys and re-renders it.
 */
package cn.alravio.chenhua

import android.content.Context
import android.widget.Button
import android.widget.EditText
import android.widget.Toast
import cn.alravio.chenhua.security.ApiKeyStore

/**
 * activity supplies views, strings and resources, and apiKeyStore is read for the status label and
 * written from the dialog.
 */
class ApiKeyDialogHelper(
    private val activity: MainActivity,
    internal val apiKeyStore: ApiKeyStore
) {

    /**
     * Opened on first use, so creating the helper touches no preferences.
     */
    private val advancedPrefs by lazy {
        activity.applicationContext.getSharedPreferences("chenhua_advanced_providers", Context.MODE_PRIVATE)
    }

    /**
     * These labels are both the spinner items and the values written to preferences, so spinner
     * positions map straight to list indices; renaming a label leaves older stored values
     * unmatched unless a compat map entry translates them.
     */
    internal val llmOptions = listOf("默认云端文本", "备用云端文本 A", "备用云端文本 B", "本地/模拟")
    internal val searchOptions = listOf("默认联网检索", "中文检索 A", "中文检索 B", "中文检索 C", "不联网")
    internal val ttsOptions = listOf("经典云端声音", "清澈男声", "温暖女声", "本地声音", "模拟声音")

    /**
     * Translate older stored names to current labels; several old names can map to one label, as
     * two entries here both go to 本地/模拟 and two search entries both go to 中文检索 A.
     */
    private val llmCompatMap = mapOf(
        "DeepSeek" to "默认云端文本",
        "Qwen" to "备用云端文本 A",
        "智谱 GLM" to "备用云端文本 B",
        "火山方舟 Doubao" to "本地/模拟",
        "Mock" to "本地/模拟"
    )
    private val searchCompatMap = mapOf(
        "Tavily" to "默认联网检索",
        "Bocha" to "中文检索 A",
        "博查 Bocha" to "中文检索 A",
        "火山方舟 Web Search" to "中文检索 B",
        "百度千帆 AI 搜索" to "中文检索 C",
        "不联网" to "不联网"
    )
    private val ttsCompatMap = mapOf(
        "MiMo" to "经典云端声音",
        "Qwen3-TTS" to "清澈男声",
        "CosyVoice" to "温暖女声",
        "Chenhua Local" to "本地声音",
        "Mock" to "模拟声音"
    )

    /**
     * The result is either a member of options or fallback: a missing key gives fallback with no
     * write, and a stored name found in compatMap is rewritten in preferences before the options
     * check. Example: a stored value that searchCompatMap maps to 中文检索 A is saved back as 中文检索 A
     * and returned; an unknown stored value such as Foo has no mapping, stays as is in preferences
     * and, not being in options, yields fallback.
     */
    private fun getStoredProviderCompat(
        key: String,
        options: List<String>,
        compatMap: Map<String, String>,
        fallback: String
    ): String {
        val stored = advancedPrefs.getString(key, null) ?: return fallback
        val mapped = compatMap[stored] ?: stored
        if (mapped != stored) {
            advancedPrefs.edit().putString(key, mapped).apply()
        }
        return if (options.contains(mapped)) mapped else fallback
    }

    /**
     * Stores the label as given without checking it against any option list; apply writes
     * asynchronously.
     */
    internal fun saveProvider(key: String, value: String) {
        advancedPrefs.edit().putString(key, value).apply()
    }

    /**
     * Only the three keys checked here count; with the text and search keys set, the label reads
     * the section title followed by · 云端文本、联网检索 已配置, and with none it ends in 未配置.
     */
    fun renderStatusButton() {
        val parts = listOfNotNull(
            if (apiKeyStore.hasDeepSeekKey()) "云端文本" else null,
            if (apiKeyStore.hasMimoKey()) "云端声音" else null,
            if (apiKeyStore.hasTavilyKey()) "联网检索" else null
        )
        val status = if (parts.isEmpty()) "未配置" else parts.joinToString("、") + " 已配置"
        val btn = activity.findViewById<Button>(R.id.btnApiKeyAdvanced)
        btn.text = activity.getString(R.string.section_key_title) + " · " + status
    }

    fun showDialog() {
        // 20 dp converted to pixels, e.g. 55 px at density 2.75; the other paddings below are raw
        // pixel values, not scaled.
        val scrollPadding = (20 * activity.resources.displayMetrics.density).toInt()
        val context = activity

        // Subtitle
        val subtitle = android.widget.TextView(context).apply {
            text = activity.getString(R.string.dlg_key_desc)
            setPadding(0, 0, 0, 12)
            textSize = 12f
            setTextColor(androidx.core.content.ContextCompat.getColor(context, R.color.text_secondary_semantic))
        }

        // Key fields
        val deepSeek = EditText(context).apply {
            hint = if (apiKeyStore.hasDeepSeekKey()) "云端文本 Key 已配置，留空保持不变" else "云端文本 Key"
            inputType = android.text.InputType.TYPE_CLASS_TEXT or android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD
        }
        ChenhuaTypography.styleEditText(deepSeek)
        val mimo = EditText(context).apply {
            hint = if (apiKeyStore.hasMimoKey()) "云端声音 Key 已配置，留空保持不变" else "云端声音 Key"
            inputType = android.text.InputType.TYPE_CLASS_TEXT or android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD
        }
        ChenhuaTypography.styleEditText(mimo)
        val tavily = EditText(context).apply {
            hint = if (apiKeyStore.hasTavilyKey()) "联网检索 Key 已配置，留空保持不变" else "联网检索 Key"
            inputType = android.text.InputType.TYPE_CLASS_TEXT or android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD
        }
        ChenhuaTypography.styleEditText(tavily)

        // Divider
        val divider1 = android.view.View(context).apply {
            // A full-width line one pixel high.
            layoutParams = android.widget.LinearLayout.LayoutParams(
                android.widget.LinearLayout.LayoutParams.MATCH_PARENT, 1
            )
            setBackgroundColor(androidx.core.content.ContextCompat.getColor(context, R.color.divider_alpha))
        }

        // Provider section title
        val providerTitle = android.widget.TextView(context).apply {
            text = "生成通道"
            setPadding(0, 12, 0, 4)
            textSize = 13f
            setTextColor(androidx.core.content.ContextCompat.getColor(context, R.color.text_secondary_semantic))
        }

        // LLM provider
        val llmLabel = android.widget.TextView(context).apply {
            text = "LLM"
            setPadding(0, 8, 0, 2)
            textSize = 12f
            setTextColor(androidx.core.content.ContextCompat.getColor(context, R.color.accent_strong))
        }
        val llmSpinner = android.widget.Spinner(context).apply {
            adapter = android.widget.ArrayAdapter(context, android.R.layout.simple_spinner_item, llmOptions).apply {
                setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
            }
            // Opening the dialog can itself rewrite a legacy stored value through the compat
            // lookup.
            val currentLlm = getStoredProviderCompat("advanced_llm_provider", llmOptions, llmCompatMap, "默认云端文本")
            // coerceAtLeast(0) turns a -1 from indexOf into the first option.
            setSelection(llmOptions.indexOf(currentLlm).coerceAtLeast(0))
        }

        // Search provider
        val searchLabel = android.widget.TextView(context).apply {
            text = "Search"
            setPadding(0, 8, 0, 2)
            textSize = 12f
            setTextColor(androidx.core.content.ContextCompat.getColor(context, R.color.accent_strong))
        }
        val searchSpinner = android.widget.Spinner(context).apply {
            adapter = android.widget.ArrayAdapter(context, android.R.layout.simple_spinner_item, searchOptions).apply {
                setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
            }
            val currentSearch = getStoredProviderCompat("advanced_search_provider", searchOptions, searchCompatMap, "默认联网检索")
            setSelection(searchOptions.indexOf(currentSearch).coerceAtLeast(0))
        }

        // TTS provider
        val ttsLabel = android.widget.TextView(context).apply {
            text = "TTS"
            setPadding(0, 8, 0, 2)
            textSize = 12f
            setTextColor(androidx.core.content.ContextCompat.getColor(context, R.color.accent_strong))
        }
        val ttsSpinner = android.widget.Spinner(context).apply {
            adapter = android.widget.ArrayAdapter(context, android.R.layout.simple_spinner_item, ttsOptions).apply {
                setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
            }
            val currentTts = getStoredProviderCompat("advanced_tts_provider", ttsOptions, ttsCompatMap, "经典云端声音")
            setSelection(ttsOptions.indexOf(currentTts).coerceAtLeast(0))
        }

        val layout = android.widget.LinearLayout(context).apply {
            orientation = android.widget.LinearLayout.VERTICAL
            setPadding(scrollPadding, 8, scrollPadding, 0)
            addView(subtitle)
            addView(deepSeek)
            addView(mimo)
            addView(tavily)
            addView(divider1)
            addView(providerTitle)
            addView(llmLabel)
            addView(llmSpinner)
            addView(searchLabel)
            addView(searchSpinner)
            addView(ttsLabel)
            addView(ttsSpinner)
        }

        // Save trims each field and saves only non-blank ones, so an empty field keeps the
        // existing key; each spinner position is bounds-checked before its label is stored, and
        // the button is re-rendered before the toast. The neutral close button has no handler
        // here. Clear calls clearAll on the key store only; the provider choices in preferences
        // are left as they are.
        ChenhuaDialog.show(
            activity = activity,
            title = activity.getString(R.string.dlg_key_title),
            content = layout,
            positiveText = activity.getString(R.string.dlg_key_save),
            onPositive = {
                val deepSeekVal = deepSeek.text.toString().trim()
                val mimoVal = mimo.text.toString().trim()
                val tavilyVal = tavily.text.toString().trim()
                if (deepSeekVal.isNotBlank()) apiKeyStore.saveDeepSeekKey(deepSeekVal)
                if (mimoVal.isNotBlank()) apiKeyStore.saveMimoKey(mimoVal)
                if (tavilyVal.isNotBlank()) apiKeyStore.saveTavilyKey(tavilyVal)
                val llmPos = llmSpinner.selectedItemPosition
                if (llmPos >= 0 && llmPos < llmOptions.size) saveProvider("advanced_llm_provider", llmOptions[llmPos])
                val searchPos = searchSpinner.selectedItemPosition
                if (searchPos >= 0 && searchPos < searchOptions.size) saveProvider("advanced_search_provider", searchOptions[searchPos])
                val ttsPos = ttsSpinner.selectedItemPosition
                if (ttsPos >= 0 && ttsPos < ttsOptions.size) saveProvider("advanced_tts_provider", ttsOptions[ttsPos])
                renderStatusButton()
                Toast.makeText(activity, activity.getString(R.string.dlg_key_updated), Toast.LENGTH_SHORT).show()
            },
            neutralText = activity.getString(R.string.dlg_key_close),
            negativeText = activity.getString(R.string.dlg_key_clear),
            onNegative = {
                apiKeyStore.clearAll()
                renderStatusButton()
                Toast.makeText(activity, activity.getString(R.string.dlg_key_cleared), Toast.LENGTH_SHORT).show()
            }
        )
    }
}

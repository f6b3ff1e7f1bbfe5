/*
 * Turns the bundled prompt spec assets into JSONObjects and derives status from them: a version
 * string, a failure flag and a combined failure reason. Each lazy property goes through loadSpec,
 * which records problems in a per-path map. The status getters read that map, so the reason covers
 * only specs already accessed.
 */
package cn.alravio.chenhua.generation

import android.content.Context
import android.util.Log
import org.json.JSONObject

/**
 * 从 assets 的 promptspec 目录读取 common、morning、dream 三份 JSON 规范。
 * 每份规范仅在首次访问时加载一次；加载失败时返回空 JSONObject 并记录原因。
 */
class PromptSpecStore(context: Context) {
    private val appContext = context.applicationContext

    val commonSpec: JSONObject by lazy { loadSpec("promptspec/common.json") }
    val morningSpec: JSONObject by lazy { loadSpec("promptspec/morning.json") }
    val dreamSpec: JSONObject by lazy { loadSpec("promptspec/dream.json") }
    /**
     * Declared after the lazy properties but still ready in time, because their initializers run
     * only on first access, after construction.
     */
    private val loadErrorMessages = mutableMapOf<String, String>()

    val promptSpecVersion: String
        get() = commonSpec.optString("version", "")

    /**
     * Checks only morning and dream, loading both if needed; a failed common spec leaves this
     * false.
     */
    val hasAssetLoadFailure: Boolean
        get() = morningSpec.length() == 0 || dreamSpec.length() == 0

    val assetFailureReason: String
        get() = loadErrorMessages.values.joinToString("; ").ifBlank { "" }

    private fun loadSpec(assetPath: String): JSONObject {
        return try {
            val text = appContext.assets.open(assetPath).bufferedReader(Charsets.UTF_8).use {
                it.readText()
            }
            val obj = JSONObject(text)
            // Valid but empty JSON such as {} is still returned, yet recorded as a failure.
            if (obj.length() == 0) {
                val reason = "$assetPath is empty JSON"
                Log.e(TAG, "PromptSpec load failed: $reason")
                loadErrorMessages[assetPath] = reason
            }
            obj
        } catch (e: Exception) {
            val reason = "$assetPath: ${e.javaClass.simpleName}: ${e.message}"
            Log.e(TAG, "Failed to load spec: $reason", e)
            loadErrorMessages[assetPath] = reason
            JSONObject()
        }
    }

    companion object {
        private const val TAG = "PromptSpecStore"
    }
}

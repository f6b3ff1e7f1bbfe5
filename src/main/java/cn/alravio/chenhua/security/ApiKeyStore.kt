/*
 * Stores the DeepSeek, MiMo and Tavily API keys in a private SharedPreferences file. Each save
 * trims the value and each load turns a missing key into an empty string, so the has* checks that
 * build on the loaders treat a key saved as only whitespace as absent.
 */
package cn.alravio.chenhua.security

import android.content.Context

class ApiKeyStore(context: Context) {
    private val prefs = context.applicationContext.getSharedPreferences("chenhua_api_keys", Context.MODE_PRIVATE)

    fun loadDeepSeekKey(): String = load(KEY_DEEPSEEK)
    fun loadMimoKey(): String = load(KEY_MIMO)
    fun loadTavilyKey(): String = load(KEY_TAVILY)

    fun hasDeepSeekKey(): Boolean = loadDeepSeekKey().isNotBlank()
    fun hasMimoKey(): Boolean = loadMimoKey().isNotBlank()
    fun hasTavilyKey(): Boolean = loadTavilyKey().isNotBlank()

    fun saveDeepSeekKey(value: String) = save(KEY_DEEPSEEK, value)
    fun saveMimoKey(value: String) = save(KEY_MIMO, value)
    fun saveTavilyKey(value: String) = save(KEY_TAVILY, value)

    fun clearAll() {
        // Removes all three keys at once. apply() writes in the background, so a load made right
        // after this already sees the cleared values.
        prefs.edit().clear().apply()
    }

    private fun load(key: String): String = prefs.getString(key, "").orEmpty()

    private fun save(key: String, value: String) {
        prefs.edit().putString(key, value.trim()).apply()
    }

    private companion object {
        const val KEY_DEEPSEEK = "deepseek_key"
        const val KEY_MIMO = "mimo_key"
        const val KEY_TAVILY = "tavily_key"
    }
}

/*
 * Persists one DreamConfig as a JSON string in private shared preferences. load falls back to the
 * default config when nothing valid is stored.
 */
package cn.alravio.chenhua.data.dream

import android.content.Context

class DreamConfigStore(context: Context) {
    private val prefs = context.getSharedPreferences("chenhua_dream_config", Context.MODE_PRIVATE)

    fun load(): DreamConfig {
        val stored = prefs.getString("config_json", null)
        return stored?.let { DreamConfigJson.fromJson(it) } ?: DreamConfig()
    }

    fun save(config: DreamConfig) {
        // The stored timestamp is always the save time, whatever value the caller passed.
        val next = config.copy(updatedAtMillis = System.currentTimeMillis())
        prefs.edit()
            .putString("config_json", DreamConfigJson.toJson(next))
            .apply()
    }
}

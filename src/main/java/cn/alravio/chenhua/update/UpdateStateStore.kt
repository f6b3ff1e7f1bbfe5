/*
 * Keeps update-check bookkeeping in private SharedPreferences: when the last check happened, which
 * version codes were prompted or dismissed, and a per-install random seed. Writes use apply(), so
 * they return before reaching disk.
 */
package cn.alravio.chenhua.update

import android.content.Context

import java.util.UUID

class UpdateStateStore(context: Context) {
    private val prefs = context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    fun shouldAutoCheck(nowMillis: Long = System.currentTimeMillis()): Boolean {
        val lastCheckedAt = prefs.getLong(KEY_LAST_CHECKED_AT, 0L)
        // Stored 0 means never checked. Otherwise, with a check at T, a call at T+11h returns
        // false and one at T+12h returns true. A clock set back before T gives a negative gap,
        // which returns false.
        return lastCheckedAt <= 0L || nowMillis - lastCheckedAt >= AUTO_CHECK_INTERVAL_MS
    }

    fun markChecked(nowMillis: Long = System.currentTimeMillis()) {
        prefs.edit().putLong(KEY_LAST_CHECKED_AT, nowMillis).apply()
    }

    fun markPrompted(versionCode: Int) {
        prefs.edit().putInt(KEY_LAST_PROMPTED_VERSION_CODE, versionCode).apply()
    }

    fun dismiss(versionCode: Int) {
        prefs.edit().putInt(KEY_DISMISSED_VERSION_CODE, versionCode).apply()
    }

    fun dismissedVersionCode(): Int = prefs.getInt(KEY_DISMISSED_VERSION_CODE, 0)

    fun rolloutSeed(): String {
        // The seed is generated once on first call and persisted, so later calls return the same
        // string.
        val existing = prefs.getString(KEY_ROLLOUT_SEED, "").orEmpty()
        if (existing.isNotBlank()) return existing
        val created = UUID.randomUUID().toString()
        prefs.edit().putString(KEY_ROLLOUT_SEED, created).apply()
        return created
    }

    companion object {
        /**
         * 12 hours, which is 43,200,000 ms.
         */
        const val AUTO_CHECK_INTERVAL_MS = 12L * 60L * 60L * 1000L

        private const val PREFS_NAME = "chenhua_update"
        private const val KEY_LAST_CHECKED_AT = "last_checked_at"
        private const val KEY_LAST_PROMPTED_VERSION_CODE = "last_prompted_version_code"
        private const val KEY_DISMISSED_VERSION_CODE = "dismissed_version_code"
        private const val KEY_ROLLOUT_SEED = "rollout_seed"
    }
}

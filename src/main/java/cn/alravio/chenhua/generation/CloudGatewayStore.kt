/*
 * Persists cloud gateway settings and the login session in private SharedPreferences and rebuilds
 * a CloudGatewayConfig from them. On first use, load creates and stores a random installation id,
 * which keeps it stable across later loads. Saving a login session enables the cloud, resets the
 * base URL to the default and removes any invite code. Clearing the session disables the cloud by
 * default. All writes use apply, which updates the in-memory values at once and writes to disk
 * asynchronously.
 */
package cn.alravio.chenhua.generation

import android.content.Context

import java.util.UUID

class CloudGatewayStore(context: Context) {
    private val prefs = context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    fun load(): CloudGatewayConfig {
        val installationId = ensureInstallationId()
        return CloudGatewayConfig(
            enabled = prefs.getBoolean(KEY_ENABLED, false),
            baseUrl = normalizeStoredBaseUrl(prefs.getString(KEY_BASE_URL, null)),
            inviteCode = prefs.getString(KEY_INVITE_CODE, "").orEmpty(),
            installationId = installationId,
            authToken = prefs.getString(KEY_AUTH_TOKEN, "").orEmpty(),
            accountPhoneTail = prefs.getString(KEY_ACCOUNT_PHONE_TAIL, "").orEmpty(),
            authExpiresAtMillis = prefs.getLong(KEY_AUTH_EXPIRES_AT, 0L),
        )
    }

    fun save(enabled: Boolean, baseUrl: String, inviteCode: String?) {
        prefs.edit().apply {
            putBoolean(KEY_ENABLED, enabled)
            putString(KEY_BASE_URL, normalizeStoredBaseUrl(baseUrl).trimEnd('/'))
            // A null inviteCode leaves the stored code untouched, while a blank one is saved as an
            // empty string.
            inviteCode?.let { putString(KEY_INVITE_CODE, it.trim()) }
        }.apply()
    }

    fun clearInviteCode() {
        prefs.edit()
            .remove(KEY_INVITE_CODE)
            .putBoolean(KEY_ENABLED, false)
            .apply()
    }

    fun saveAuthSession(token: String, phoneTail: String, expiresAtMillis: Long) {
        prefs.edit()
            .putBoolean(KEY_ENABLED, true)
            .putString(KEY_BASE_URL, CloudGatewayConfig.DEFAULT_BASE_URL)
            .remove(KEY_INVITE_CODE)
            .putString(KEY_AUTH_TOKEN, token.trim())
            .putString(KEY_ACCOUNT_PHONE_TAIL, phoneTail.trim())
            .putLong(KEY_AUTH_EXPIRES_AT, expiresAtMillis)
            .apply()
    }

    /**
     * Removes the token, phone tail and expiry together so isLoggedIn turns false; passing false
     * keeps the enabled flag as it was.
     */
    fun clearAuthSession(disableCloud: Boolean = true) {
        prefs.edit().apply {
            remove(KEY_AUTH_TOKEN)
            remove(KEY_ACCOUNT_PHONE_TAIL)
            remove(KEY_AUTH_EXPIRES_AT)
            if (disableCloud) {
                putBoolean(KEY_ENABLED, false)
            }
        }.apply()
    }

    /**
     * The return value tells callers whether the error counted as an auth failure and the session
     * was wiped.
     */
    fun clearAuthSessionIfAuthFailure(error: Throwable): Boolean {
        if (!JsonHttpClient.isAuthFailure(error)) return false
        clearAuthSession(disableCloud = true)
        return true
    }

    private fun ensureInstallationId(): String {
        val existing = prefs.getString(KEY_INSTALLATION_ID, "").orEmpty()
        // A blank stored id is treated as absent and replaced with a new UUID.
        if (existing.isNotBlank()) return existing
        val generated = UUID.randomUUID().toString()
        prefs.edit().putString(KEY_INSTALLATION_ID, generated).apply()
        return generated
    }

    private fun normalizeStoredBaseUrl(value: String?): String {
        val trimmed = value?.trim()?.trimEnd('/').orEmpty()
        if (trimmed.isEmpty()) return CloudGatewayConfig.DEFAULT_BASE_URL
        return when {
            trimmed.startsWith("https://") && trimmed.length > "https://".length -> trimmed
            trimmed.startsWith("http://") && trimmed.length > "http://".length -> trimmed
            else -> CloudGatewayConfig.DEFAULT_BASE_URL
        }
    }

    private companion object {
        const val PREFS_NAME = "chenhua_cloud_gateway"
        const val KEY_ENABLED = "enabled"
        const val KEY_BASE_URL = "base_url"
        const val KEY_INVITE_CODE = "invite_code"
        const val KEY_INSTALLATION_ID = "installation_id"
        const val KEY_AUTH_TOKEN = "auth_token"
        const val KEY_ACCOUNT_PHONE_TAIL = "account_phone_tail"
        const val KEY_AUTH_EXPIRES_AT = "auth_expires_at"
    }
}

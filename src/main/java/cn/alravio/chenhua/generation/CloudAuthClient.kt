/*
 * Signs in to and out of a cloud gateway through JSON POST requests, taking the base URL,
 * installation id and headers from the gateway config. Password login sends the credentials. It
 * turns any HTTP error or a reply without ok=true into an IllegalStateException that carries the
 * server's error code and message, and otherwise maps the reply to a LoginResult. Logout is best
 * effort: it does nothing when not logged in and swallows every failure.
 */
package cn.alravio.chenhua.generation

import org.json.JSONObject

class CloudAuthClient(
    private val httpClient: JsonHttpClient = JsonHttpClient(),
) {
    data class LoginResult(
        val token: String,
        val phoneTail: String,
        val expiresAtMillis: Long,
    )

    fun loginWithPassword(gateway: CloudGatewayConfig, phone: String, password: String): LoginResult {
        val url = gateway.normalizedBaseUrl() + "/v1/auth/password/login"
        val body = JSONObject()
            .put("phone", phone)
            .put("password", password)
            .put("installationId", gateway.installationId)
        val response = postAuthJson(url, body, baseHeaders(gateway))
        /**
         * A reply with no ok flag counts as a failure, because optBoolean falls back to false.
         */
        if (!response.optBoolean("ok", false)) {
            throw IllegalStateException(response.authError("login_failed"))
        }
        /**
         * Missing fields are not rejected here; they become an empty token or phone tail and an
         * expiry of 0.
         */
        return LoginResult(
            token = response.optString("token", ""),
            phoneTail = response.optJSONObject("account")?.optString("phoneTail", "").orEmpty(),
            expiresAtMillis = response.optLong("expiresAt", 0L),
        )
    }

    fun logout(gateway: CloudGatewayConfig) {
        if (!gateway.isLoggedIn) return
        // Any exception from the post is caught and dropped, so logout never throws to its caller.
        try {
            httpClient.postJson(
                url = gateway.normalizedBaseUrl() + "/v1/auth/logout",
                body = JSONObject(),
                headers = cloudGatewayHeaders(gateway),
                timeoutMillis = AUTH_TIMEOUT_MS,
                connectTimeoutMillis = AUTH_CONNECT_TIMEOUT_MS,
                readTimeoutMillis = AUTH_TIMEOUT_MS,
            )
        } catch (_: Exception) {
        }
    }

    private fun baseHeaders(gateway: CloudGatewayConfig): Map<String, String> = mapOf(
        "X-Chenhua-Installation-Id" to gateway.installationId,
        "X-Chenhua-Client-Version" to "android-prototype",
    )

    private fun postAuthJson(url: String, body: JSONObject, headers: Map<String, String>): JSONObject =
        try {
            httpClient.postJson(
                url = url,
                body = body,
                headers = headers,
                timeoutMillis = AUTH_TIMEOUT_MS,
                connectTimeoutMillis = AUTH_CONNECT_TIMEOUT_MS,
                readTimeoutMillis = AUTH_TIMEOUT_MS,
            )
        } catch (error: HttpJsonException) {
            // The error body is parsed as JSON only if present, and a body that is not valid JSON
            // yields null instead of a second exception.
            val parsed = runCatching { error.responseBody?.let(::JSONObject) }.getOrNull()
            // With no parsed body the exception's own message is used, and the HTTP error stays
            // attached as the cause.
            throw IllegalStateException(parsed?.authError("login_failed") ?: error.message, error)
        }

    /**
     * Joins the non-blank code and message with ": ", so code "locked" and message "try later"
     * give "locked: try later"; with no error object, or both fields blank, it returns the
     * fallback.
     */
    private fun JSONObject.authError(fallback: String): String {
        val errorObject = optJSONObject("error") ?: return fallback
        return listOf(
            errorObject.optString("code", ""),
            errorObject.optString("message", ""),
        ).filter { it.isNotBlank() }
            .joinToString(": ")
            .ifBlank { fallback }
    }

    /**
     * Connect attempts time out after 5 s, while the overall and read timeouts share 12 s.
     */
    private companion object {
        const val AUTH_CONNECT_TIMEOUT_MS = 5_000
        const val AUTH_TIMEOUT_MS = 12_000
    }
}

/*
 * Describes how the client reaches the cloud gateway and builds request headers from it.
 * cloudGatewayHeaders always sends the installation id and client version. It then adds a bearer
 * token when the session is logged in, or else the invite code when one is set, never both.
 */
package cn.alravio.chenhua.generation

fun cloudGatewayHeaders(gateway: CloudGatewayConfig): Map<String, String> {
    val headers = linkedMapOf(
        "X-Chenhua-Installation-Id" to gateway.installationId,
        "X-Chenhua-Client-Version" to "android-prototype",
    )
    if (gateway.isLoggedIn) {
        headers["Authorization"] = "Bearer ${gateway.authToken}"
    } else if (gateway.inviteCode.isNotBlank()) {
        headers["X-Chenhua-Invite-Code"] = gateway.inviteCode
    }
    return headers
}

data class CloudGatewayConfig(
    val enabled: Boolean,
    val baseUrl: String,
    val inviteCode: String,
    val installationId: String,
    val authToken: String = "",
    val accountPhoneTail: String = "",
    val authExpiresAtMillis: Long = 0L,
) {
    /**
     * Readiness requires a logged-in session; an invite code alone satisfies hasCloudCredential
     * but never isReady.
     */
    fun isReady(): Boolean = enabled &&
            normalizedBaseUrl().isNotBlank() &&
            isLoggedIn &&
            installationId.isNotBlank()

    /**
     * Recomputed against the clock on each access; an expiry of zero or less means no expiry, so a
     * non-blank token with expiry 0 stays logged in.
     */
    val isLoggedIn: Boolean
        get() = authToken.isNotBlank() && (
            authExpiresAtMillis <= 0L || authExpiresAtMillis > System.currentTimeMillis()
            )

    fun hasCloudCredential(): Boolean = isLoggedIn || inviteCode.isNotBlank()

    /**
     * Trims whitespace, then strips every trailing slash, so "host//" becomes "host" and appending
     * "/health" yields a single slash.
     */
    fun normalizedBaseUrl(): String = baseUrl.trim().trimEnd('/')

    companion object {
        const val DEFAULT_BASE_URL = "https://api.gateway.example"
        const val LEGACY_DEFAULT_BASE_URL = "https://legacy-gateway.example"
    }
}

/*
 * Probes the gateway's /health endpoint with five-second connect and read limits, sending no
 * headers. requireReachable returns normally only when the response JSON has ok set to true. A
 * missing or false ok, and any client error, ends in an IllegalStateException carrying the
 * original message.
 */
package cn.alravio.chenhua.generation

object CloudGatewayHealth {
    private const val HEALTH_CONNECT_TIMEOUT_MS = 5_000
    private const val HEALTH_READ_TIMEOUT_MS = 5_000

    fun requireReachable(
        gateway: CloudGatewayConfig,
        httpClient: JsonHttpClient,
    ) {
        try {
            val json = httpClient.getJson(
                url = "${gateway.normalizedBaseUrl()}/health",
                headers = emptyMap(),
                connectTimeoutMillis = HEALTH_CONNECT_TIMEOUT_MS,
                readTimeoutMillis = HEALTH_READ_TIMEOUT_MS,
                timeoutMillis = HEALTH_READ_TIMEOUT_MS,
            )
            if (!json.optBoolean("ok", false)) {
                throw IllegalStateException("health ok=false")
            }
        } catch (cause: Exception) {
            // This also rewraps the "health ok=false" exception, so callers see one exception type
            // with the cause attached.
            throw IllegalStateException(cause.message ?: "unknown", cause)
        }
    }
}

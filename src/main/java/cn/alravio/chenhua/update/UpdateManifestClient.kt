/*
 * Downloads the update manifest as JSON with fixed timeout limits and hands it, together with its
 * URL, to UpdateManifestParser, which validates it and builds the AppUpdateInfo.
 */
package cn.alravio.chenhua.update

import cn.alravio.chenhua.generation.JsonHttpClient

class UpdateManifestClient(
    private val httpClient: JsonHttpClient = JsonHttpClient(),
) {
    fun fetch(manifestUrl: String): AppUpdateInfo {
        val json = httpClient.getJson(
            manifestUrl,
            emptyMap(),
            READ_TIMEOUT_MS,
            CONNECT_TIMEOUT_MS,
            READ_TIMEOUT_MS,
            WALL_CLOCK_TIMEOUT_MS,
        )
        // Validation errors from the parser propagate as IllegalArgumentException; nothing here
        // catches them.
        return UpdateManifestParser.parse(manifestUrl, json)
    }

    private companion object {
        const val CONNECT_TIMEOUT_MS = 4_000
        const val READ_TIMEOUT_MS = 4_500
        const val WALL_CLOCK_TIMEOUT_MS = 5_000
    }
}

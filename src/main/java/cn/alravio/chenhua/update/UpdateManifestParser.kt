/*
 * Turns a schema-1 manifest's "android" object into AppUpdateInfo, failing with
 * IllegalArgumentException on anything structurally wrong. It applies defaults and clamps to
 * optional fields. Download URLs must be https on the manifest's own host.
 */
package cn.alravio.chenhua.update

import org.json.JSONObject

object UpdateManifestParser {
    fun parse(manifestUrl: String, root: JSONObject): AppUpdateInfo {
        // The manifest URL is checked first, so a non-https source is rejected even when its JSON
        // is well formed.
        val manifestUri = UpdateUrlPolicy.requireHttpsUri(manifestUrl, "manifestUrl")
        val schemaVersion = root.optInt("schemaVersion", 0)
        // A missing schemaVersion reads as 0 and is rejected too.
        require(schemaVersion == 1) { "unsupported schemaVersion=$schemaVersion" }

        val android = root.optJSONObject("android") ?: throw IllegalArgumentException("missing android object")
        val downloadPageUrl = UpdateUrlPolicy.requireSameHostHttpsUrl(
            android.requiredString("downloadPageUrl"),
            "downloadPageUrl",
            manifestUri,
        )
        val apkUrl = UpdateUrlPolicy.requireSameHostHttpsUrl(
            android.requiredString("apkUrl"),
            "apkUrl",
            manifestUri,
        )
        val notesJson = android.optJSONArray("notes")
        val notes = buildList {
            if (notesJson != null) {
                for (i in 0 until notesJson.length()) {
                    // Blank entries are skipped, so a notes array of ["  ", "Fix"] yields ["Fix"];
                    // a missing array yields an empty list.
                    val note = notesJson.optString(i).trim().takeIf { it.isNotEmpty() }
                    if (note != null) add(note)
                }
            }
        }
        val latestVersionCode = android.optInt("latestVersionCode", 0)
        // Absent, zero or negative values all fail here.
        require(latestVersionCode > 0) { "latestVersionCode must be positive" }

        return AppUpdateInfo(
            packageName = android.requiredString("packageName"),
            channel = android.optString("channel", "beta").trim().ifBlank { "beta" },
            latestVersionCode = latestVersionCode,
            latestVersionName = android.requiredString("latestVersionName"),
            rolloutPercent = android.optInt("rolloutPercent", 100).coerceIn(0, 100),
            downloadPageUrl = downloadPageUrl,
            apkUrl = apkUrl,
            apkSha256 = android.optString("apkSha256", "").trim(),
            sizeBytes = android.optLong("sizeBytes", 0L).coerceAtLeast(0L),
            releaseDate = android.optString("releaseDate", "").trim(),
            title = android.optString("title", "发现新版本").trim().ifBlank { "发现新版本" },
            notes = notes,
        )
    }

    private fun JSONObject.requiredString(name: String): String {
        // Surrounding whitespace is trimmed, so a whitespace-only value counts as missing.
        val value = optString(name, "").trim()
        require(value.isNotEmpty()) { "missing $name" }
        return value
    }
}

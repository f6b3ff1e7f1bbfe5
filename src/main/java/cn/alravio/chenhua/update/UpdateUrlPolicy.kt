/*
 * Validates manifest URLs. Each must parse as a URI, use https in any letter case and have a
 * non-blank host. The same-host variant also pins the host to the manifest's.
 */
package cn.alravio.chenhua.update

import java.net.URI

internal object UpdateUrlPolicy {
    fun requireHttpsUri(value: String, name: String): URI {
        val uri = try {
            URI(value)
        } catch (e: Exception) {
            throw IllegalArgumentException("invalid $name", e)
        }
        require(uri.scheme.equals("https", ignoreCase = true)) { "$name must be https" }
        require(!uri.host.isNullOrBlank()) { "$name missing host" }
        return uri
    }

    fun requireSameHostHttpsUrl(value: String, name: String, manifestUri: URI): String {
        val uri = requireHttpsUri(value, name)
        // Only the host is compared, case-insensitively, so port and path may differ. The caller
        // gets back the original string.
        require(uri.host.equals(manifestUri.host, ignoreCase = true)) { "$name must use manifest host" }
        return value
    }
}

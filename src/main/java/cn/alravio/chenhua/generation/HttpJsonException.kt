/*
 * IOException carrying HTTP status and body; its message holds only endpoint and status.
 */
package cn.alravio.chenhua.generation

import java.io.IOException

class HttpJsonException(
    val statusCode: Int,
    val responseBody: String,
    endpoint: String,
) : IOException("$endpoint: HTTP $statusCode")

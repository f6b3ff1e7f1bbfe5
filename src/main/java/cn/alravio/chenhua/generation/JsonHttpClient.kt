/*
 * Sends JSON GET and POST requests, parses each reply into a JSONObject, and runs every request on
 * a shared daemon thread pool under a wall-clock deadline. executeWithDeadline puts an
 * AtomicReference holder into a shared set, and the request block stores its connection there
 * before it waits for the response, so both the deadline path and cancelActiveCalls can disconnect
 * it from another thread. Connections go through the Network set by preferNetwork when there is
 * one, and otherwise through the default route. Non-2xx replies become HttpJsonException, other
 * transport failures are rewrapped with the endpoint and a category label, and the companion
 * helpers sort errors into transient, retryable-status and auth-failure cases.
 */
package cn.alravio.chenhua.generation

import android.net.Network
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.Collections
import java.util.Locale
import java.util.concurrent.Callable
import java.util.concurrent.ExecutionException
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import java.util.concurrent.atomic.AtomicReference

import org.json.JSONObject

class JsonHttpClient {
    /**
     * The wall-clock limit defaults to the read timeout plus 5000 ms, so a timeoutMillis of 30000
     * gives a 35000 ms deadline. Caller headers are set after the defaults, so the same header
     * name from the caller replaces the default value.
     */
    fun getJson(
        url: String,
        headers: Map<String, String>,
        timeoutMillis: Int,
        connectTimeoutMillis: Int = timeoutMillis,
        readTimeoutMillis: Int = timeoutMillis,
        wallClockTimeoutMillis: Int = readTimeoutMillis + 5_000,
    ): JSONObject = executeWithDeadline(url, wallClockTimeoutMillis) { activeConnection ->
        val connection = openHttpConnection(url)
        connection.requestMethod = "GET"
        connection.connectTimeout = connectTimeoutMillis
        connection.readTimeout = readTimeoutMillis
        connection.setRequestProperty("Accept", "application/json")
        connection.setRequestProperty("Connection", "close")
        headers.forEach { (key, value) -> connection.setRequestProperty(key, value) }
        // The connection is published before responseCode blocks, so the deadline handler or
        // cancelActiveCalls can disconnect it while this worker thread waits.
        activeConnection.set(connection)
        try {
            val code = connection.responseCode
            // errorStream can be null, and the chain below then yields an empty body rather than
            // failing.
            val stream = if (code in 200..299) connection.inputStream else connection.errorStream
            val body = stream?.bufferedReader()?.use { it.readText() }.orEmpty()
            if (code !in 200..299) {
                throw HttpJsonException(code, body, safeEndpoint(url))
            }
            // A malformed or empty 2xx body makes JSONObject throw a non-IOException, so the catch
            // below does not handle it and it reaches the ExecutionException branch of
            // executeWithDeadline.
            JSONObject(body)
        } catch (error: IOException) {
            // HTTP errors are rethrown unchanged, so isRetryableHttpStatus and authErrorCode can
            // still find the status and the body in the cause chain.
            if (error is HttpJsonException || error.isHttpException()) throw error
            throw IOException("${safeEndpoint(url)}: ${error.transportMessage()}", error)
        } finally {
            connection.disconnect()
        }
    }

    /**
     * Works like getJson, but writes the serialized body before it reads the status.
     */
    fun postJson(
        url: String,
        body: JSONObject,
        headers: Map<String, String>,
        timeoutMillis: Int,
        connectTimeoutMillis: Int = timeoutMillis,
        readTimeoutMillis: Int = timeoutMillis,
        wallClockTimeoutMillis: Int = readTimeoutMillis + 5_000,
    ): JSONObject = executeWithDeadline(url, wallClockTimeoutMillis) { activeConnection ->
        val connection = openHttpConnection(url)
        connection.requestMethod = "POST"
        connection.connectTimeout = connectTimeoutMillis
        connection.readTimeout = readTimeoutMillis
        connection.doOutput = true
        connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
        connection.setRequestProperty("Accept", "application/json")
        connection.setRequestProperty("Connection", "close")
        headers.forEach { (key, value) -> connection.setRequestProperty(key, value) }
        activeConnection.set(connection)
        try {
            // The body is encoded as UTF-8 to match the declared Content-Type, and it must be
            // fully written before responseCode is read.
            connection.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
            val code = connection.responseCode
            val stream = if (code in 200..299) connection.inputStream else connection.errorStream
            val responseBody = stream?.bufferedReader()?.use { it.readText() }.orEmpty()
            if (code !in 200..299) {
                throw HttpJsonException(code, responseBody, safeEndpoint(url))
            }
            JSONObject(responseBody)
        } catch (error: IOException) {
            if (error is HttpJsonException || error.isHttpException()) throw error
            throw IOException("${safeEndpoint(url)}: ${error.transportMessage()}", error)
        } finally {
            connection.disconnect()
        }
    }

    /**
     * If opening through the preferred network throws, for example because that network is gone,
     * the request falls back to the default route instead of failing.
     */
    private fun openHttpConnection(url: String): HttpURLConnection {
        val target = URL(url)
        val preferred = preferredNetwork.get()
        if (preferred != null) {
            try {
                return preferred.openConnection(target) as HttpURLConnection
            } catch (error: Exception) {
                android.util.Log.w(
                    TAG,
                    "JsonHttpClient preferred network open failed endpoint=${safeEndpoint(url)} error=${error.message}",
                )
            }
        }
        return target.openConnection() as HttpURLConnection
    }

    /**
     * Any IOException whose message starts with "HTTP " counts as an HTTP error and is passed
     * through without being rewrapped.
     */
    private fun IOException.isHttpException(): Boolean =
        message?.startsWith("HTTP ") == true

    // Runs the block on the deadline executor and disconnects its connection once the wall-clock limit passes.
    private fun <T> executeWithDeadline(
        url: String,
        wallClockTimeoutMillis: Int,
        block: (AtomicReference<HttpURLConnection?>) -> T,
    ): T {
        val activeConnection = AtomicReference<HttpURLConnection?>(null)
        // The start time lets cancelActiveCalls skip calls that are younger than its minimum age.
        val activeEntry = ActiveConnection(activeConnection, System.currentTimeMillis())
        activeConnections.add(activeEntry)
        val future = deadlineExecutor.submit(Callable { block(activeConnection) })
        try {
            return future.get(wallClockTimeoutMillis.toLong(), TimeUnit.MILLISECONDS)
        } catch (error: TimeoutException) {
            // cancel(true) only interrupts the worker, and blocking socket IO may ignore
            // interrupts, so the connection is also disconnected directly.
            future.cancel(true)
            activeConnection.get()?.disconnect()
            throw IOException("${safeEndpoint(url)}: wall-clock timeout ${wallClockTimeoutMillis}ms", error)
        } catch (error: InterruptedException) {
            // The interrupt flag is restored so the caller's thread still sees the interruption.
            Thread.currentThread().interrupt()
            future.cancel(true)
            activeConnection.get()?.disconnect()
            throw IOException("${safeEndpoint(url)}: interrupted wall-clock timeout ${wallClockTimeoutMillis}ms", error)
        } catch (error: ExecutionException) {
            // IOExceptions from the block are rethrown as they are, while other failures are
            // wrapped with the endpoint and a transport category.
            throw (error.cause as? IOException) ?: IOException(
                "${safeEndpoint(url)}: ${IOException(error.cause?.message ?: "unknown", error.cause).transportMessage()}",
                error.cause,
            )
        } finally {
            // The entry is removed on every outcome. After a timeout the worker may still be
            // running, but cancelActiveCalls can no longer reach it.
            activeConnections.remove(activeEntry)
        }
    }

    private fun IOException.transportMessage(): String {
        val raw = message ?: javaClass.simpleName
        val lower = raw.lowercase(Locale.ROOT)
        // The order of the checks matters: connect-phase phrases are checked before the generic
        // timeout check, so "Read timed out" matches none of the first four branches and falls
        // through to the response-timeout label.
        val category = when {
            "failed to connect" in lower || "connect timed out" in lower || "connection timed out" in lower || "etimedout" in lower ->
                "网关连接超时"
            "unable to resolve host" in lower || "unknownhost" in lower ->
                "网关域名解析失败"
            "connection reset" in lower ->
                "网关连接被重置"
            "connection closed" in lower || "unexpected end" in lower || "eof" in lower ->
                "网关连接中断"
            "timeout" in lower || "timed out" in lower ->
                "网关响应超时"
            else ->
                "网关连接失败"
        }
        return "$category: $raw"
    }

    /**
     * Keeps only the host and the path, so the scheme, port, query and user info never reach the
     * logs or the exception messages.
     */
    private fun safeEndpoint(url: String): String = try {
        val parsed = URL(url)
        "${parsed.host}${parsed.path}"
    } catch (_: Exception) {
        "unknown-endpoint"
    }

    companion object {
        private const val TAG = "MorningTalk"

        /**
         * The cached pool creates threads as calls need them, and the threads are daemons so they
         * do not keep the process alive.
         */
        private val deadlineExecutor = Executors.newCachedThreadPool { runnable ->
            Thread(runnable, "JsonHttpClient-deadline").apply { isDaemon = true }
        }

        /**
         * Iterating a synchronizedSet needs a manual lock, which is why cancelActiveCalls copies
         * it inside synchronized.
         */
        private val activeConnections = Collections.synchronizedSet(mutableSetOf<ActiveConnection>())

        private data class ActiveConnection(
            val ref: AtomicReference<HttpURLConnection?>,
            val startedAtMillis: Long,
        )
        /**
         * The preferred network is read each time a connection opens, so a change only affects
         * connections opened after it.
         */
        private val preferredNetwork = AtomicReference<Network?>(null)

        fun preferNetwork(network: Network, reason: String) {
            preferredNetwork.set(network)
            android.util.Log.d(TAG, "JsonHttpClient preferred network set reason=$reason network=$network")
        }

        fun clearPreferredNetwork(reason: String) {
            val previous = preferredNetwork.getAndSet(null)
            if (previous != null) {
                android.util.Log.d(TAG, "JsonHttpClient preferred network cleared reason=$reason network=$previous")
            }
        }

        /**
         * With the default 10000 ms, a call that started 12 s ago is disconnected and one that
         * started 3 s ago is left alone. An entry whose connection is not yet published is skipped
         * silently.
         */
        fun cancelActiveCalls(reason: String, minAgeMillis: Long = 10_000L) {
            val snapshot = synchronized(activeConnections) { activeConnections.toList() }
            val now = System.currentTimeMillis()
            val selected = snapshot.filter { now - it.startedAtMillis >= minAgeMillis }
            if (selected.isEmpty()) {
                android.util.Log.d(
                    TAG,
                    "JsonHttpClient cancelActiveCalls skipped reason=$reason active=${snapshot.size} minAgeMs=$minAgeMillis",
                )
                return
            }
            selected.forEach { active ->
                try {
                    active.ref.get()?.disconnect()
                } catch (_: Exception) {
                }
            }
            android.util.Log.w(
                TAG,
                "JsonHttpClient cancelActiveCalls reason=$reason cancelled=${selected.size} active=${snapshot.size} minAgeMs=$minAgeMillis",
            )
        }

        /**
         * The messages of the whole cause chain are joined and matched by substring, so broad
         * markers such as "network", "reset" or "dns" match anywhere in any message. Every message
         * that transportMessage builds, and every wall-clock timeout message, contains one of
         * these markers.
         */
        fun isTransientTransportError(error: Throwable): Boolean {
            val chain = generateSequence(error) { it.cause }
                .map { it.message ?: it.javaClass.simpleName }
                .joinToString(separator = " ")
                .lowercase(Locale.ROOT)
            return listOf(
                "software caused connection abort",
                "connection abort",
                "canceled",
                "cancelled",
                "socketexception",
                "socket closed",
                "网关连接失败",
                "网关连接中断",
                "网关连接超时",
                "网关响应超时",
                "网关域名解析失败",
                "unable to resolve host",
                "unknownhost",
                "no address associated",
                "name resolution",
                "dns",
                "connection closed",
                "connection reset",
                "timeout",
                "timed out",
                "reset",
                "unexpected end",
                "eof",
                "failed to connect",
                "network",
            ).any { marker -> chain.contains(marker) }
        }

        /**
         * Only the first HttpJsonException in the cause chain counts. For example, 503 is
         * retryable and 500 is not.
         */
        fun isRetryableHttpStatus(error: Throwable): Boolean {
            val status = generateSequence(error) { it.cause }
                .filterIsInstance<HttpJsonException>()
                .firstOrNull()
                ?.statusCode ?: return false
            return status in setOf(408, 502, 503, 504)
        }

        /**
         * Reads error.code from a body shaped like {"error":{"code":"invalid_auth"}}. It returns
         * an empty string when there is no HttpJsonException, the body does not parse, or a field
         * is missing.
         */
        fun authErrorCode(error: Throwable): String {
            val httpError = generateSequence(error) { it.cause }
                .filterIsInstance<HttpJsonException>()
                .firstOrNull() ?: return ""
            return try {
                JSONObject(httpError.responseBody).optJSONObject("error")?.optString("code").orEmpty()
            } catch (_: Exception) {
                ""
            }
        }

        /**
         * The empty string returned for non-auth errors is not in the set, so those errors never
         * count as auth failures.
         */
        fun isAuthFailure(error: Throwable): Boolean =
            authErrorCode(error) in setOf("invalid_auth", "missing_auth", "account_disabled")
    }
}

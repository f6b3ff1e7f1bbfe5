/*
 * Submits a script job to a cloud endpoint over JSON HTTP, then follows its status URL (the submit
 * URL plus "/" and the job id) until the job succeeds or fails, or until the deadline or a trace
 * abort stops it. submitJob retries transient failures with doubling backoff. awaitSubmittedJob
 * polls with growing delays and, on "succeeded", downloads the result with includeResult=1.
 * fetchSubmittedJobOnce makes one status check and throws CloudScriptJobPendingException for an
 * unfinished job. Each network call is first preceded by the optional wake callback and a settle
 * sleep, and progress goes to the optional trace and to Log.
 */
package cn.alravio.chenhua.generation

import android.util.Log
import java.io.IOException
import org.json.JSONObject

/**
 * beforeNetworkRequest is invoked before each submit, poll and single-status request, followed by
 * a sleep of networkWakeSettleMillis; a null callback skips both, and a settle time of zero or
 * less skips only the sleep.
 */
class CloudScriptJobClient(
    private val httpClient: JsonHttpClient = JsonHttpClient(),
    private val beforeNetworkRequest: (() -> Unit)? = null,
    private val networkWakeSettleMillis: Long = NETWORK_WAKE_SETTLE_MS
) {
    /**
     * Runs submitJob and then awaitSubmittedJob with the returned id; any exception from either
     * step propagates unchanged, so callers see the same failures as when calling them separately.
     */
    fun submitAndAwait(
        submitUrl: String,
        body: JSONObject,
        headers: Map<String, String>,
        endpointLabel: String,
        deadline: GenerationDeadline,
        trace: GenerationTrace?
    ): JSONObject {
        val jobId = submitJob(submitUrl, body, headers, endpointLabel, deadline, trace)
        return awaitSubmittedJob(submitUrl, jobId, headers, endpointLabel, deadline, trace)
    }

    fun submitJob(
        submitUrl: String,
        body: JSONObject,
        headers: Map<String, String>,
        endpointLabel: String,
        deadline: GenerationDeadline,
        trace: GenerationTrace?
    ): String {
        // attempt only numbers the trace and log entries; retryDelayMs starts at 2000 ms and
        // doubles after each transient failure.
        var attempt = 0
        var retryDelayMs = JOB_SUBMIT_RETRY_DELAY_MS
        var submitResult: JSONObject? = null
        // Retry transient submit failures with exponential backoff while the deadline leaves enough budget.
        while (submitResult == null) {
            // Checked at the top of every attempt, so a retry that follows a backoff sleep is
            // never started once the deadline has passed.
            deadline.throwIfExceeded("${endpointLabel}_job_submit")
            if (trace?.shouldAbort() == true) {
                throw PreparationTimeoutException("prepare_timeout: cancelled during ${endpointLabel}_job_submit")
            }
            attempt += 1
            trace?.updateOperation("${endpointLabel}_job_submit", "started attempt=$attempt")
            prepareNetworkRequest("${endpointLabel}_job_submit")
            try {
                // Submit timeouts are fixed and not clamped to the deadline: 15 s to read, 8 s to
                // connect, and a 17 s wall-clock limit including the 2 s grace.
                submitResult = httpClient.postJson(
                    submitUrl,
                    body,
                    headers,
                    JOB_SUBMIT_TIMEOUT_MS,
                    connectTimeoutMillis = JOB_CONNECT_TIMEOUT_MS,
                    readTimeoutMillis = JOB_SUBMIT_TIMEOUT_MS,
                    wallClockTimeoutMillis = JOB_SUBMIT_TIMEOUT_MS + JOB_WALL_CLOCK_GRACE_MS
                )
            } catch (error: Exception) {
                // A non-retryable error is rethrown at once, and so is a retryable one when 5 s or
                // less remain; only unlimited deadlines or more than 5 s left allow another
                // attempt.
                if (!isRetryableJobError(error) || !hasRetryBudget(deadline)) {
                    throw error
                }
                val message = error.message ?: error.javaClass.simpleName
                trace?.updateOperation("${endpointLabel}_job_submit", "transient attempt=$attempt ${message.take(80)}")
                trace?.appendPhase("${endpointLabel}_job_submit_transient", message.take(160))
                Log.w(TAG, "Cloud script job submit transient endpoint=$endpointLabel attempt=$attempt error=$message")
                // The backoff sequence is 2000, 4000, 8000, 8000 ms and so on, and each sleep is
                // shortened to the time left on the deadline.
                sleepBeforePoll(retryDelayMs, deadline, "${endpointLabel}_job_submit")
                retryDelayMs = (retryDelayMs * 2).coerceAtMost(JOB_SUBMIT_MAX_RETRY_DELAY_MS)
            }
        }
        // optString yields "" when jobId is absent, so a missing or whitespace-only id ends the
        // submit as a failure, even though the HTTP call succeeded.
        val jobId = submitResult.optString("jobId", "").trim()
        if (jobId.isBlank()) throw IllegalStateException("cloud_script_job_missing_id")
        trace?.appendPhase("${endpointLabel}_job_submitted", "jobId=$jobId")
        trace?.updateOperation("${endpointLabel}_job_poll", "queued jobId=$jobId")
        Log.d(TAG, "Cloud script job submitted endpoint=$endpointLabel jobId=$jobId")
        return jobId
    }

    fun awaitSubmittedJob(
        submitUrl: String,
        jobId: String,
        headers: Map<String, String>,
        endpointLabel: String,
        deadline: GenerationDeadline,
        trace: GenerationTrace?
    ): JSONObject {
        trace?.updateOperation("${endpointLabel}_job_poll", "queued jobId=$jobId")
        Log.d(TAG, "Cloud script job await endpoint=$endpointLabel jobId=$jobId")
        // Poll delays grow 1500, 3000, 5000, 5000 ms, both after "queued"/"running" responses and
        // after transient poll errors.
        var pollDelayMs = JOB_INITIAL_POLL_DELAY_MS
        while (true) {
            deadline.throwIfExceeded("${endpointLabel}_job_poll")
            if (trace?.shouldAbort() == true) {
                throw PreparationTimeoutException("prepare_timeout: cancelled during ${endpointLabel}_job_poll")
            }
            // The sleep comes before every status request, including the first, so a job is never
            // polled immediately after being submitted.
            sleepBeforePoll(pollDelayMs, deadline, endpointLabel)
            trace?.updateOperation("${endpointLabel}_job_poll", "requesting jobId=$jobId")
            Log.d(TAG, "Cloud script job poll request endpoint=$endpointLabel jobId=$jobId remainingMs=${deadline.remainingMillis()}")
            prepareNetworkRequest("${endpointLabel}_job_poll")
            val status = try {
                pollStatus("$submitUrl/$jobId", headers, endpointLabel, deadline, includeResult = false)
            } catch (error: Exception) {
                // Unlike submit, transient poll errors do not consult hasRetryBudget; the loop
                // ends only through the deadline or abort checks at the top of the next pass.
                if (!isRetryableJobError(error)) throw error
                val message = error.message ?: error.javaClass.simpleName
                trace?.updateOperation("${endpointLabel}_job_poll", "transient ${message.take(80)} jobId=$jobId")
                trace?.appendPhase("${endpointLabel}_job_poll_transient", message.take(160))
                Log.w(TAG, "Cloud script job poll transient endpoint=$endpointLabel jobId=$jobId error=$message")
                pollDelayMs = (pollDelayMs * 2).coerceAtMost(JOB_MAX_POLL_DELAY_MS)
                continue
            }
            // A response without a status yields "", which falls through to the unknown-status
            // error rather than being polled again.
            val lifecycle = status.optString("status", "")
            trace?.updateOperation("${endpointLabel}_job_poll", "$lifecycle jobId=$jobId")
            Log.d(TAG, "Cloud script job poll result endpoint=$endpointLabel jobId=$jobId status=$lifecycle")
            when (lifecycle) {
                "queued", "running" -> {
                    pollDelayMs = (pollDelayMs * 2).coerceAtMost(JOB_MAX_POLL_DELAY_MS)
                }
                "succeeded" -> {
                    // The result download may itself throw CloudScriptJobPendingException if the
                    // result is not yet marked succeeded; it is not caught here and leaves the
                    // loop.
                    val result = fetchJobResult("$submitUrl/$jobId", headers, endpointLabel, deadline, trace)
                    trace?.appendPhase("${endpointLabel}_job_succeeded", "jobId=$jobId")
                    Log.d(TAG, "Cloud script job succeeded endpoint=$endpointLabel jobId=$jobId")
                    return result
                }
                "failed" -> {
                    val error = status.optJSONObject("error")
                    // If the error object is absent, all three parts are empty and the message is
                    // just "cloud_script_job_failed"; if it exists but has no keys, the defaults
                    // give "cloud_script_job_failed:provider_failed:Script job failed.".
                    val code = error?.optString("code", "provider_failed").orEmpty()
                    val detail = error?.optString("detail", "").orEmpty()
                    val message = error?.optString("message", "Script job failed.").orEmpty()
                    throw IllegalStateException(buildString {
                        append("cloud_script_job_failed")
                        if (code.isNotBlank()) append(":").append(code)
                        if (detail.isNotBlank()) append(":").append(detail)
                        if (message.isNotBlank()) append(":").append(message)
                    })
                }
                else -> throw IllegalStateException("cloud_script_job_unknown_status:$lifecycle")
            }
        }
    }

    /**
     * Makes one status check with no initial sleep and no retry, so transient transport errors
     * propagate to the caller instead of being retried.
     */
    fun fetchSubmittedJobOnce(
        submitUrl: String,
        jobId: String,
        headers: Map<String, String>,
        endpointLabel: String,
        deadline: GenerationDeadline,
        trace: GenerationTrace?
    ): JSONObject {
        deadline.throwIfExceeded("${endpointLabel}_job_status")
        if (trace?.shouldAbort() == true) {
            throw PreparationTimeoutException("prepare_timeout: cancelled during ${endpointLabel}_job_status")
        }
        trace?.updateOperation("${endpointLabel}_job_poll", "requesting jobId=$jobId")
        Log.d(
            TAG,
            "Cloud script job single poll request endpoint=$endpointLabel jobId=$jobId remainingMs=${deadline.remainingMillis()}"
        )
        prepareNetworkRequest("${endpointLabel}_job_poll")
        val status = pollStatus("$submitUrl/$jobId", headers, endpointLabel, deadline, includeResult = false)
        val lifecycle = status.optString("status", "")
        trace?.updateOperation("${endpointLabel}_job_poll", "$lifecycle jobId=$jobId")
        Log.d(TAG, "Cloud script job single poll result endpoint=$endpointLabel jobId=$jobId status=$lifecycle")
        return when (lifecycle) {
            // A job still in progress is reported to the caller instead of being waited on.
            "queued", "running" -> {
                throw CloudScriptJobPendingException(endpointLabel, jobId, lifecycle)
            }
            "succeeded" -> {
                val result = fetchJobResult("$submitUrl/$jobId", headers, endpointLabel, deadline, trace)
                trace?.appendPhase("${endpointLabel}_job_succeeded", "jobId=$jobId")
                result
            }
            "failed" -> {
                val error = status.optJSONObject("error")
                val code = error?.optString("code", "provider_failed").orEmpty()
                val detail = error?.optString("detail", "").orEmpty()
                val message = error?.optString("message", "Script job failed.").orEmpty()
                throw IllegalStateException(buildString {
                    append("cloud_script_job_failed")
                    if (code.isNotBlank()) append(":").append(code)
                    if (detail.isNotBlank()) append(":").append(detail)
                    if (message.isNotBlank()) append(":").append(message)
                })
            }
            else -> throw IllegalStateException("cloud_script_job_unknown_status:$lifecycle")
        }
    }

    /**
     * Fetches job status with includeResult=0, logs the elapsed time on both success and failure,
     * and rethrows any error after logging it.
     */
    private fun pollStatus(
        statusUrl: String,
        headers: Map<String, String>,
        endpointLabel: String,
        deadline: GenerationDeadline,
        includeResult: Boolean
    ): JSONObject {
        deadline.throwIfExceeded("${endpointLabel}_job_status")
        // For example, 3000 ms remaining gives a 3000 ms timeout, 200 ms remaining is raised to
        // 1000 ms, and an unlimited deadline keeps 5000 ms.
        val timeout = boundedTimeout(JOB_STATUS_TIMEOUT_MS, deadline.remainingMillis())
        val startedAt = System.currentTimeMillis()
        return try {
            httpClient.getJson(
                url = statusUrlWithResult(statusUrl, includeResult),
                headers = headers,
                timeoutMillis = timeout,
                connectTimeoutMillis = JOB_CONNECT_TIMEOUT_MS.coerceAtMost(timeout),
                readTimeoutMillis = timeout,
                wallClockTimeoutMillis = timeout + JOB_WALL_CLOCK_GRACE_MS
            ).also { json ->
                Log.d(
                    TAG,
                    "Cloud script job status response endpoint=$endpointLabel includeResult=$includeResult elapsedMs=${System.currentTimeMillis() - startedAt} status=${json.optString("status", "")}"
                )
            }
        } catch (error: Exception) {
            Log.w(TAG, "Cloud script job status failed endpoint=$endpointLabel includeResult=$includeResult elapsedMs=${System.currentTimeMillis() - startedAt} error=${error.message ?: error.javaClass.simpleName}")
            throw error
        }
    }

    /**
     * Downloads the finished job with includeResult=1, allowing up to 120 s but no more than the
     * remaining deadline, with a floor of 1 s.
     */
    private fun fetchJobResult(
        statusUrl: String,
        headers: Map<String, String>,
        endpointLabel: String,
        deadline: GenerationDeadline,
        trace: GenerationTrace?
    ): JSONObject {
        deadline.throwIfExceeded("${endpointLabel}_job_result")
        val timeout = boundedTimeout(JOB_RESULT_TIMEOUT_MS, deadline.remainingMillis())
        trace?.updateOperation("${endpointLabel}_job_result", "downloading result")
        Log.d(TAG, "Cloud script job result request endpoint=$endpointLabel remainingMs=${deadline.remainingMillis()} timeoutMs=$timeout")
        val status = httpClient.getJson(
            url = statusUrlWithResult(statusUrl, includeResult = true),
            headers = headers,
            timeoutMillis = timeout,
            connectTimeoutMillis = JOB_CONNECT_TIMEOUT_MS.coerceAtMost(timeout),
            readTimeoutMillis = timeout,
            wallClockTimeoutMillis = timeout + JOB_WALL_CLOCK_GRACE_MS
        )
        val lifecycle = status.optString("status", "")
        // Any status other than "succeeded" on the result request is reported as pending, using
        // the returned state, or "result_not_ready" when it is blank.
        if (lifecycle != "succeeded") {
            // The job id is the last path segment of the status URL.
            val jobId = statusUrl.substringAfterLast('/')
            throw CloudScriptJobPendingException(
                endpointLabel = endpointLabel,
                jobId = jobId,
                state = lifecycle.ifBlank { "result_not_ready" }
            )
        }
        // The result must be a JSON object under "result"; a missing key or a non-object value is
        // treated as a failure.
        return status.optJSONObject("result")
            ?: throw IllegalStateException("cloud_script_job_missing_result")
    }

    /**
     * For example, ".../jobs/abc" becomes ".../jobs/abc?includeResult=0", while ".../jobs/abc?x=1"
     * with includeResult true becomes ".../jobs/abc?x=1&includeResult=1".
     */
    private fun statusUrlWithResult(statusUrl: String, includeResult: Boolean): String {
        val separator = if (statusUrl.contains("?")) "&" else "?"
        return "$statusUrl${separator}includeResult=${if (includeResult) "1" else "0"}"
    }

    private fun sleepBeforePoll(delayMillis: Long, deadline: GenerationDeadline, endpointLabel: String) {
        val remaining = deadline.remainingMillis()
        // Never sleep past the deadline; Long.MAX_VALUE means no deadline.
        val delay = if (remaining == Long.MAX_VALUE) delayMillis else delayMillis.coerceAtMost(remaining.coerceAtLeast(0L))
        // When the deadline has already passed, the delay is clamped to zero and no sleep happens,
        // so the following network call's deadline check raises the timeout.
        if (delay <= 0L) return
        try {
            Thread.sleep(delay)
        } catch (error: InterruptedException) {
            // The interrupt flag is restored before the interruption is rethrown as an IOException
            // named after the operation.
            Thread.currentThread().interrupt()
            throw IOException("${endpointLabel}_job_poll_interrupted", error)
        }
    }

    // Caps the timeout to the remaining deadline, but never below one second.
    private fun boundedTimeout(defaultTimeoutMillis: Int, remainingMillis: Long): Int =
        if (remainingMillis == Long.MAX_VALUE) {
            defaultTimeoutMillis
        } else {
            // For example, 45000 ms remaining with a 120000 ms default gives 45000 ms, and the
            // Long result fits in an Int because it never exceeds the Int default.
            remainingMillis.coerceAtMost(defaultTimeoutMillis.toLong()).coerceAtLeast(1_000L).toInt()
        }

    /**
     * Any failure of the callback other than an interruption is only logged, so the request still
     * goes ahead; the settle sleep is skipped when the callback throws.
     */
    private fun prepareNetworkRequest(operationName: String) {
        val callback = beforeNetworkRequest ?: return
        try {
            callback()
            if (networkWakeSettleMillis > 0L) {
                Thread.sleep(networkWakeSettleMillis)
            }
        } catch (error: InterruptedException) {
            Thread.currentThread().interrupt()
            throw IOException("${operationName}_network_wake_interrupted", error)
        } catch (error: Exception) {
            Log.w(TAG, "Network wake callback failed operation=$operationName error=${error.message}")
        }
    }

    companion object {
        private const val TAG = "MorningTalk"
        private const val JOB_STATUS_TIMEOUT_MS = 5_000
        private const val JOB_RESULT_TIMEOUT_MS = 120_000
        private const val JOB_SUBMIT_TIMEOUT_MS = 15_000
        private const val JOB_CONNECT_TIMEOUT_MS = 8_000
        private const val JOB_WALL_CLOCK_GRACE_MS = 2_000
        private const val JOB_SUBMIT_RETRY_DELAY_MS = 2_000L
        private const val JOB_SUBMIT_MAX_RETRY_DELAY_MS = 8_000L
        private const val JOB_INITIAL_POLL_DELAY_MS = 1_500L
        private const val JOB_MAX_POLL_DELAY_MS = 5_000L
        private const val JOB_MIN_RETRY_BUDGET_MS = 5_000L
        private const val NETWORK_WAKE_SETTLE_MS = 1_000L

        /**
         * Walks the cause chain to the first HttpJsonException and returns true only for HTTP 404
         * or 405; an error with no such exception in its chain returns false.
         */
        fun isUnsupported(error: Exception): Boolean {
            val httpError = generateSequence<Throwable>(error) { it.cause }
                .filterIsInstance<HttpJsonException>()
                .firstOrNull()
            return httpError?.statusCode == 404 || httpError?.statusCode == 405
        }

        /**
         * An error is retryable if JsonHttpClient classifies it as a transient transport failure
         * or as a retryable HTTP status.
         */
        private fun isRetryableJobError(error: Exception): Boolean =
            JsonHttpClient.isTransientTransportError(error) || JsonHttpClient.isRetryableHttpStatus(error)

        /**
         * The remaining time must be strictly greater than 5000 ms, so exactly 5000 ms left means
         * no further submit retry.
         */
        private fun hasRetryBudget(deadline: GenerationDeadline): Boolean {
            val remaining = deadline.remainingMillis()
            return remaining == Long.MAX_VALUE || remaining > JOB_MIN_RETRY_BUDGET_MS
        }
    }
}

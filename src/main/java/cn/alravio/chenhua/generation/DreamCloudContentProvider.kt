/*
 * Builds dream-script requests for a cloud gateway, sends them, and turns the JSON reply into a
 * GeneratedScript plus any decoded TTS audio parts. The two submit methods only start a job (plain
 * script, or package with a TTS request) and hand back its id. generate either polls a job id it
 * is given or submits a fresh script job and waits for it. If the job endpoint is unsupported, it
 * falls back to a synchronous POST with up to two attempts. Each entry point loads the gateway
 * config first and stops early when it is not ready. A single request builder derives URLs,
 * headers and body, so a job submitted earlier and its later polling use matching endpoints.
 */
package cn.alravio.chenhua.generation

import android.content.Context
import android.util.Base64
import android.util.Log

import cn.alravio.chenhua.catalog.HiddenTtsConfig
import cn.alravio.chenhua.catalog.VoicePreset
import cn.alravio.chenhua.data.dream.DreamConfig

import java.util.Calendar
import java.util.TimeZone

import org.json.JSONArray
import org.json.JSONObject

/**
 * Requests dream scripts (and, for package jobs, TTS audio) from the cloud gateway.
 * Returns a result carrying an error code when the gateway is unconfigured or the request fails.
 */
class DreamCloudContentProvider(
    context: Context,
    private val cloudGatewayStore: CloudGatewayStore,
    private val httpClient: JsonHttpClient = JsonHttpClient(),
    private val beforeNetworkRequest: (() -> Unit)? = null
) {
    /**
     * Returns a CloudDreamResult whose script is null and providerError is set on soft failures.
     * These are an unready gateway, ok=false, a missing script object, fewer than
     * MIN_DREAM_SCRIPT_SEGMENTS usable segments, or a non-transient error. Pending and timeout
     * conditions are thrown instead, so callers must handle both a result and exceptions. With
     * singlePollSubmittedJob, the job is fetched once, and a not-yet-finished or timed-out poll
     * surfaces as CloudScriptJobPendingException.
     */
    fun generate(
        dreamConfig: DreamConfig,
        profileId: String,
        targetPlaybackMillis: Long,
        ttsProvider: String? = null,
        submittedScriptJobId: String = "",
        submittedScriptJobType: String = SCRIPT_JOB_TYPE_DREAM_SCRIPT,
        includeNetworkContext: Boolean = true,
        deadline: GenerationDeadline = GenerationDeadline.none(),
        trace: GenerationTrace? = null,
        singlePollSubmittedJob: Boolean = false
    ): CloudDreamResult {
        val gateway = cloudGatewayStore.load()
        Log.d(
            TAG,
            "DreamCloudContent: gateway ready=${gateway.isReady()} enabled=${gateway.enabled} baseUrl=${gateway.normalizedBaseUrl()} hasInviteCode=${gateway.inviteCode.isNotBlank()}"
        )
        // The error code "gateway_unconfigured" is returned without any network call, so no
        // deadline or trace phase is touched.
        if (!gateway.isReady()) {
            Log.w(TAG, "DreamCloudContent: gateway not ready, using local fallback")
            return CloudDreamResult(script = null, dreamIntention = emptyMap(), provider = "", providerError = "gateway_unconfigured", contextSummary = "")
        }

        // ttsRequest is null here, so the body never asks for audio. ttsParts are parsed anyway
        // and stay empty unless a submitted package job's response carries them.
        val requestData = buildDreamScriptRequest(
            gateway = gateway,
            dreamConfig = dreamConfig,
            profileId = profileId,
            targetPlaybackMillis = targetPlaybackMillis,
            ttsProvider = ttsProvider,
            includeNetworkContext = includeNetworkContext,
            ttsRequest = null
        )
        val requestUrl = requestData.url
        val body = requestData.body

        val startMs = System.currentTimeMillis()
        Log.d(TAG, "DreamCloudContent: POST $requestUrl body=${body.toString().take(200)} preJob=${submittedScriptJobId.ifBlank { "none" }} preJobType=$submittedScriptJobType")
        try {
            // A non-blank job id means the job was submitted earlier and is only polled here;
            // nothing is resubmitted. Otherwise a new script job is submitted and awaited.
            val response = if (submittedScriptJobId.isNotBlank()) {
                awaitSubmittedScriptJob(requestData, submittedScriptJobId, submittedScriptJobType, deadline, trace, singlePollSubmittedJob)
            } else {
                executeScriptRequestWithRetry(requestData, deadline, trace)
            }
            val elapsedMs = System.currentTimeMillis() - startMs
            Log.d(TAG, "DreamCloudContent: response received in ${elapsedMs}ms ok=${response.optBoolean("ok")} provider=${response.optString("provider", "none")}")

            // A missing "ok" field counts as failure. A missing error object or code yields the
            // code "provider_failed:" with nothing after the colon.
            if (!response.optBoolean("ok", false)) {
                val errorObj = response.optJSONObject("error")
                val errorCode = errorObj?.optString("code", "") ?: ""
                val errorMessage = errorObj?.optString("message", "") ?: ""
                Log.w(TAG, "DreamCloudContent: gateway returned ok=false code=$errorCode message=$errorMessage")
                return CloudDreamResult(script = null, dreamIntention = emptyMap(), provider = "", providerError = "provider_failed:$errorCode", contextSummary = "")
            }

            val provider = response.optString("provider", "unknown")
            val dreamScriptObj = response.optJSONObject("script")
                ?: run {
                    Log.w(TAG, "DreamCloudContent: response missing script object")
                    return CloudDreamResult(script = null, dreamIntention = emptyMap(), provider = "", providerError = "parse_error:no_script", contextSummary = "")
                }

            val segments = parseSegments(dreamScriptObj)
            Log.d(TAG, "DreamCloudContent: parsed ${segments.size} segments")
            // Segments with blank text are already dropped, so this counts usable segments only.
            // For example, 5 returned segments with 2 blank texts give 3, which is below 4 and
            // rejects the whole script.
            if (segments.size < MIN_DREAM_SCRIPT_SEGMENTS) {
                Log.w(TAG, "DreamCloudContent: not enough valid segments count=${segments.size}")
                return CloudDreamResult(script = null, dreamIntention = emptyMap(), provider = "", providerError = "parse_error:not_enough_segments", contextSummary = "")
            }

            val dreamIntention = parseDreamIntention(dreamScriptObj)
            val ttsParts = parseTtsParts(response)
            // The summary falls back to "cloud dream" when it is blank. The same value feeds both
            // GeneratedScript and the result.
            val contextSummary = dreamScriptObj.optString("context_summary", "").ifBlank { "cloud dream" }
            // The gateway provider is appended after any server warnings, so the last warning
            // always names the provider used.
            val warnings = readStringList(dreamScriptObj.optJSONArray("warnings")).toMutableList()
            warnings.add("cloud gateway: $provider")

            Log.i(TAG, "DreamCloudContent: SUCCESS provider=$provider segments=${segments.size} intention=${dreamIntention["name"] ?: ""}")

            val renderedPromptHash = response.optString("renderedPromptHash", "")
            // Title and delivery note fall back to fixed defaults when missing or blank. The last
            // argument is passed by position, so it depends on GeneratedScript's parameter order.
            val script = GeneratedScript(
                title = dreamScriptObj.optString("title", "dream").ifBlank { "dream" },
                deliveryNote = dreamScriptObj.optString("delivery_note", "").ifBlank { "从清醒带回睡眠。给一个结束今天的理由。" },
                segments = segments,
                parseMethod = "cloud:$provider",
                warnings = warnings,
                contextSummary
            )
            return CloudDreamResult(
                script = script,
                dreamIntention = dreamIntention,
                provider = provider,
                providerError = null,
                contextSummary = contextSummary,
                renderedPromptHash = renderedPromptHash,
                ttsParts = ttsParts
            )
        } catch (e: Exception) {
            // Pending is rethrown first so it skips auth clearing and is never rewrapped as a
            // timeout or turned into a result.
            if (e is CloudScriptJobPendingException) {
                throw e
            }
            // Runs before the timeout branches below, so an auth failure clears the stored session
            // whichever way the error ends up being reported.
            cloudGatewayStore.clearAuthSessionIfAuthFailure(e)
            // Only in single-poll mode, a budget timeout, a transient transport error or a
            // timeout-looking message becomes pending. Its state is the derived code, for example
            // "timeout_budget_exhausted" for PreparationTimeoutException. The label is normalized,
            // so any job type other than the package type is reported as the script type.
            if (singlePollSubmittedJob && (e is PreparationTimeoutException || JsonHttpClient.isTransientTransportError(e) || providerErrorForException(e) == "timeout")) {
                throw CloudScriptJobPendingException(
                    endpointLabel = if (submittedScriptJobType == SCRIPT_JOB_TYPE_DREAM_PACKAGE) SCRIPT_JOB_TYPE_DREAM_PACKAGE else SCRIPT_JOB_TYPE_DREAM_SCRIPT,
                    jobId = submittedScriptJobId,
                    state = providerErrorForException(e)
                )
            }
            if (e is PreparationTimeoutException) {
                throw e
            }
            // Outside single-poll mode, transient transport errors and timeout messages are
            // escalated to PreparationTimeoutException rather than returned as a result code.
            if (JsonHttpClient.isTransientTransportError(e) || providerErrorForException(e) == "timeout") {
                throw PreparationTimeoutException(
                    "prepare_timeout: dream_cloud_script_transient ${e.message ?: e.javaClass.simpleName}"
                )
            }
            val elapsedMs = System.currentTimeMillis() - startMs
            // Only non-transient errors reach this point, such as "http_401" or
            // "provider_failed:<message>". They are reported as a null-script result and recorded
            // on the trace.
            val errorCode = providerErrorForException(e)
            Log.e(TAG, "DreamCloudContent: FAILED after ${elapsedMs}ms type=$errorCode error=${e.message}", e)
            trace?.appendPhase("dream_cloud_script_failed", errorCode)
            return CloudDreamResult(
                script = null,
                dreamIntention = emptyMap(),
                provider = "",
                providerError = errorCode,
                contextSummary = ""
            )
        }
    }

    /**
     * Submits a script-only job and returns without waiting. It returns null when the gateway is
     * not ready. includeNetworkContext defaults to false here, unlike generate, so the body skips
     * location and weather unless the caller asks for them.
     */
    fun submitScriptJob(
        dreamConfig: DreamConfig,
        profileId: String,
        targetPlaybackMillis: Long,
        ttsProvider: String? = null,
        includeNetworkContext: Boolean = false,
        deadline: GenerationDeadline = GenerationDeadline.none(),
        trace: GenerationTrace? = null
    ): CloudScriptJobHandoff? {
        val gateway = cloudGatewayStore.load()
        Log.d(
            TAG,
            "DreamCloudContent: handoff gateway ready=${gateway.isReady()} enabled=${gateway.enabled} baseUrl=${gateway.normalizedBaseUrl()} hasInviteCode=${gateway.inviteCode.isNotBlank()}"
        )
        if (!gateway.isReady()) {
            Log.w(TAG, "DreamCloudContent: handoff skipped, gateway not ready")
            return null
        }
        val requestData = buildDreamScriptRequest(
            gateway = gateway,
            dreamConfig = dreamConfig,
            profileId = profileId,
            targetPlaybackMillis = targetPlaybackMillis,
            ttsProvider = ttsProvider,
            includeNetworkContext = includeNetworkContext,
            ttsRequest = null
        )
        Log.d(TAG, "DreamCloudContent: handoff POST ${requestData.jobUrl} body=${requestData.body.toString().take(200)}")
        // Submission errors are not turned into results. The auth session is cleared if
        // applicable, and the same exception is rethrown to the caller.
        val jobId = try {
            CloudScriptJobClient(httpClient, beforeNetworkRequest, 0L).submitJob(
                submitUrl = requestData.jobUrl,
                body = requestData.body,
                headers = requestData.headers,
                endpointLabel = SCRIPT_JOB_TYPE_DREAM_SCRIPT,
                deadline = deadline,
                trace = trace
            )
        } catch (e: Exception) {
            cloudGatewayStore.clearAuthSessionIfAuthFailure(e)
            throw e
        }
        // The handoff records the job type alongside the id. generate later needs that type as
        // submittedScriptJobType to poll the matching package or script endpoint.
        return CloudScriptJobHandoff(jobId, SCRIPT_JOB_TYPE_DREAM_SCRIPT, System.currentTimeMillis())
    }

    /**
     * Like submitScriptJob, but it targets the package endpoint and embeds a TTS request built
     * from the voice preset. The job reply can therefore carry ttsParts.
     */
    fun submitDreamPackageJob(
        dreamConfig: DreamConfig,
        profileId: String,
        targetPlaybackMillis: Long,
        voicePreset: VoicePreset,
        includeNetworkContext: Boolean = false,
        deadline: GenerationDeadline = GenerationDeadline.none(),
        trace: GenerationTrace? = null
    ): CloudScriptJobHandoff? {
        val gateway = cloudGatewayStore.load()
        Log.d(
            TAG,
            "DreamCloudContent: package handoff gateway ready=${gateway.isReady()} enabled=${gateway.enabled} baseUrl=${gateway.normalizedBaseUrl()} hasInviteCode=${gateway.inviteCode.isNotBlank()}"
        )
        if (!gateway.isReady()) {
            Log.w(TAG, "DreamCloudContent: package handoff skipped, gateway not ready")
            return null
        }
        // buildTtsRequest runs while the arguments are evaluated, outside the try below. An
        // unsupported provider therefore throws IllegalStateException to the caller before any
        // request and without auth-session clearing.
        val requestData = buildDreamScriptRequest(
            gateway = gateway,
            dreamConfig = dreamConfig,
            profileId = profileId,
            targetPlaybackMillis = targetPlaybackMillis,
            ttsProvider = voicePreset.hiddenTtsConfig.provider,
            includeNetworkContext = includeNetworkContext,
            ttsRequest = buildTtsRequest(voicePreset)
        )
        Log.d(TAG, "DreamCloudContent: package handoff POST ${requestData.packageJobUrl} body=${requestData.body.toString().take(200)}")
        val jobId = try {
            CloudScriptJobClient(httpClient, beforeNetworkRequest, 0L).submitJob(
                submitUrl = requestData.packageJobUrl,
                body = requestData.body,
                headers = requestData.headers,
                endpointLabel = SCRIPT_JOB_TYPE_DREAM_PACKAGE,
                deadline = deadline,
                trace = trace
            )
        } catch (e: Exception) {
            cloudGatewayStore.clearAuthSessionIfAuthFailure(e)
            throw e
        }
        return CloudScriptJobHandoff(jobId, SCRIPT_JOB_TYPE_DREAM_PACKAGE, System.currentTimeMillis())
    }

    /**
     * The endpoint is picked from the job type. A blank type is treated as a script job, and
     * anything other than the package type also uses the script jobs URL. The job id goes to
     * CloudScriptJobClient, which either fetches once or waits.
     */
    private fun awaitSubmittedScriptJob(
        requestData: DreamScriptRequest,
        jobId: String,
        jobType: String,
        deadline: GenerationDeadline,
        trace: GenerationTrace?,
        singlePoll: Boolean = false
    ): JSONObject {
        val normalizedJobType = jobType.ifBlank { SCRIPT_JOB_TYPE_DREAM_SCRIPT }
        val endpointUrl = if (normalizedJobType == SCRIPT_JOB_TYPE_DREAM_PACKAGE) requestData.packageJobUrl else requestData.jobUrl
        val operationPrefix = if (normalizedJobType == SCRIPT_JOB_TYPE_DREAM_PACKAGE) SCRIPT_JOB_TYPE_DREAM_PACKAGE else SCRIPT_JOB_TYPE_DREAM_SCRIPT
        Log.d(TAG, "Dream cloud script using submitted job jobId=$jobId jobType=$normalizedJobType gatewayHost=${requestData.gatewayHost}")
        val client = CloudScriptJobClient(httpClient, beforeNetworkRequest)
        return if (singlePoll) {
            client.fetchSubmittedJobOnce(
                submitUrl = endpointUrl,
                jobId = jobId,
                headers = requestData.headers,
                endpointLabel = operationPrefix,
                deadline = deadline,
                trace = trace
            )
        } else {
            client.awaitSubmittedJob(
                submitUrl = endpointUrl,
                jobId = jobId,
                headers = requestData.headers,
                endpointLabel = operationPrefix,
                deadline = deadline,
                trace = trace
            )
        }
    }

    /**
     * Tries the job-based submit-and-await first. Only an error that
     * CloudScriptJobClient.isUnsupported recognizes leads to the synchronous fallback below; every
     * other error propagates unchanged.
     */
    private fun executeScriptRequestWithRetry(
        requestData: DreamScriptRequest,
        deadline: GenerationDeadline,
        trace: GenerationTrace?
    ): JSONObject {
        try {
            Log.d(TAG, "Dream cloud script job request started gatewayHost=${requestData.gatewayHost}")
            val client = CloudScriptJobClient(httpClient, beforeNetworkRequest)
            return client.submitAndAwait(
                submitUrl = requestData.jobUrl,
                body = requestData.body,
                headers = requestData.headers,
                endpointLabel = SCRIPT_JOB_TYPE_DREAM_SCRIPT,
                deadline = deadline,
                trace = trace
            )
        } catch (e: Exception) {
            if (!CloudScriptJobClient.isUnsupported(e)) throw e
            Log.w(TAG, "Dream cloud script job endpoint unsupported, falling back to sync request")
            trace?.appendPhase("dream_script_job_unsupported", "falling back to sync")
        }

        // Synchronous fallback: a quality attempt first, then a faster retry on transient errors.
        val attempts = listOf(
            ScriptRequestPlan(
                index = 1,
                policy = SCRIPT_POLICY_QUALITY_THINKING,
                timeoutMillis = SCRIPT_QUALITY_CLIENT_TIMEOUT_MS
            ),
            ScriptRequestPlan(
                index = 2,
                policy = SCRIPT_POLICY_FAST_NO_THINKING,
                timeoutMillis = SCRIPT_FAST_CLIENT_TIMEOUT_MS
            )
        )
        // Set on every failed attempt. When the loop ends without returning, it is the error of
        // the last attempt made, or the InterruptedException if the backoff was interrupted.
        var lastError: Exception? = null

        for (plan in attempts) {
            val operationName = plan.operationName
            // The remaining deadline budget is read fresh for each attempt, so the second attempt
            // gets whatever the first one left.
            val stageBudgetMillis = deadline.remainingMillis()
            if (stageBudgetMillis <= 0L) {
                throw PreparationTimeoutException("prepare_timeout: timeout_budget_exhausted before $operationName")
            }
            // A budget of Long.MAX_VALUE is treated as unbounded, and the plan's own timeout
            // applies. Otherwise the smaller value is used, at least 1 ms. For example, 40_000 ms
            // left on the quality plan gives 40_000 ms. The result fits in Int because it never
            // exceeds the plan's Int timeout.
            val timeoutMillis = if (stageBudgetMillis == Long.MAX_VALUE) {
                plan.timeoutMillis
            } else {
                minOf(plan.timeoutMillis.toLong(), stageBudgetMillis).coerceAtLeast(1L).toInt()
            }
            // Connect time is capped at CONNECT_TIMEOUT_MS but never exceeds the attempt timeout.
            // For example, a 5_000 ms attempt gets a 5_000 ms connect timeout, while a 40_000 ms
            // attempt gets 8_000 ms.
            val connectTimeoutMillis = minOf(CONNECT_TIMEOUT_MS, timeoutMillis).coerceAtLeast(1)
            val startMs = System.currentTimeMillis()
            try {
                deadline.throwIfExceeded(operationName)
                trace?.updateOperation(operationName, "started")
                Log.d(
                    TAG,
                    "Dream cloud script attempt ${plan.index}/${attempts.size} started policy=${plan.policy} gatewayHost=${requestData.gatewayHost} timeoutMs=$timeoutMillis"
                )
                // The hook runs before each synchronous attempt, including the retry. Any
                // exception from it is logged and ignored.
                prepareNetworkRequest(operationName)
                val response = httpClient.postJson(
                    url = requestData.url,
                    body = bodyForScriptPolicy(requestData.body, plan.policy, plan.index),
                    headers = requestData.headers,
                    timeoutMillis = timeoutMillis,
                    connectTimeoutMillis = connectTimeoutMillis,
                    readTimeoutMillis = timeoutMillis
                )
                val elapsedMs = System.currentTimeMillis() - startMs
                // A response that arrives after the deadline is not returned. The throw lands in
                // the catch below like any other failure of this attempt.
                deadline.throwIfExceeded("${operationName}_completed")
                trace?.updateOperation(operationName, "completed ${elapsedMs}ms")
                if (plan.index > 1) {
                    trace?.appendPhase(
                        "dream_script_retry_success",
                        "attempt=${plan.index} policy=${plan.policy} elapsedMs=$elapsedMs"
                    )
                }
                Log.d(
                    TAG,
                    "Dream cloud script attempt ${plan.index}/${attempts.size} completed elapsedMs=$elapsedMs policy=${plan.policy} gatewayHost=${requestData.gatewayHost}"
                )
                return response
            } catch (e: Exception) {
                val elapsedMs = System.currentTimeMillis() - startMs
                lastError = e
                trace?.updateOperation(operationName, "failed ${elapsedMs}ms")
                // Retry happens only from the first plan, never after a
                // PreparationTimeoutException, and only for transient transport errors or a
                // retryable HTTP status. This allows at most two requests with one backoff between
                // them.
                val retryable = e !is PreparationTimeoutException &&
                    plan.index < attempts.size &&
                    isRetryableScriptError(e)
                Log.w(
                    TAG,
                    "Dream cloud script attempt ${plan.index}/${attempts.size} failed elapsedMs=$elapsedMs policy=${plan.policy} gatewayHost=${requestData.gatewayHost} retryable=$retryable error=${e.message ?: e.javaClass.simpleName}"
                )
                if (!retryable) break
                trace?.appendPhase(
                    "dream_script_retry",
                    "attempt=${plan.index} policy=${plan.policy} elapsedMs=$elapsedMs"
                )
                // An interrupted backoff restores the thread's interrupt flag and ends the loop,
                // so the interruption is what gets thrown.
                try {
                    Thread.sleep(SCRIPT_RETRY_BACKOFF_MS)
                } catch (interrupted: InterruptedException) {
                    Thread.currentThread().interrupt()
                    lastError = interrupted
                    break
                }
            }
        }

        throw lastError ?: IllegalStateException("Cloud dream script request failed")
    }

    /**
     * JSONObject(body.toString()) reparses the text into a new object, so adding meta fields never
     * changes the caller's body. A body without "meta" gets an empty one created first.
     */
    private fun bodyForScriptPolicy(
        body: JSONObject,
        policy: String,
        attemptIndex: Int
    ): JSONObject = JSONObject(body.toString()).apply {
        val meta = optJSONObject("meta") ?: JSONObject().also { put("meta", it) }
        meta.put("scriptAttemptPolicy", policy)
        meta.put("scriptAttemptIndex", attemptIndex)
    }

    /**
     * All URLs come from the normalized base. A base of <base> gives <base>/v1/dream/script,
     * <base>/v1/dream/script/jobs and <base>/v1/dream/package/jobs. The same headers and body
     * serve every endpoint.
     */
    private fun buildDreamScriptRequest(
        gateway: CloudGatewayConfig,
        dreamConfig: DreamConfig,
        profileId: String,
        targetPlaybackMillis: Long,
        ttsProvider: String?,
        includeNetworkContext: Boolean,
        ttsRequest: JSONObject?
    ): DreamScriptRequest {
        val requestUrl = "${gateway.normalizedBaseUrl()}/v1/dream/script"
        val jobUrl = "$requestUrl/jobs"
        val packageJobUrl = "${gateway.normalizedBaseUrl()}/v1/dream/package/jobs"
        val headers = cloudGatewayHeaders(gateway)

        // Captures the current time once, so every date and time field in the request comes from
        // the same moment.
        val calendar = Calendar.getInstance()
        val sourceInjectables = buildDreamSourceInjectables(
            profileId = profileId,
            calendar = calendar,
            includeNetworkContext = includeNetworkContext
        )
        Log.d(
            TAG,
            "DreamCloudContent: profileId=$profileId sourceInjectables=${sourceInjectables.toString().take(240)} targetDuration=${dreamConfig.targetDurationSeconds}s ttsProvider=$ttsProvider includeNetworkContext=$includeNetworkContext"
        )

        val meta = JSONObject()
            .put("targetDurationSeconds", dreamConfig.targetDurationSeconds)
            .put("targetPlaybackMillis", targetPlaybackMillis)
        // ttsProvider is added only when it is non-blank, and ttsRequest only when it is given. A
        // plain script request therefore carries just the two duration fields in meta.
        if (!ttsProvider.isNullOrBlank()) meta.put("ttsProvider", ttsProvider)
        ttsRequest?.let { meta.put("ttsRequest", it) }

        val body = JSONObject()
            .put("profileId", profileId)
            .put("userPromptInjectables", sourceInjectables)
            .put("meta", meta)

        return DreamScriptRequest(
            url = requestUrl,
            jobUrl = jobUrl,
            packageJobUrl = packageJobUrl,
            headers = headers,
            body = body,
            gatewayHost = gateway.normalizedBaseUrl()
        )
    }

    /**
     * Both checks come from JsonHttpClient, so which statuses count as retryable is decided there.
     */
    private fun isRetryableScriptError(error: Exception): Boolean =
        JsonHttpClient.isTransientTransportError(error) || JsonHttpClient.isRetryableHttpStatus(error)

    private fun prepareNetworkRequest(operationName: String) {
        // With no hook configured this returns immediately. The job-based paths pass the hook to
        // CloudScriptJobClient instead of calling it here.
        val beforeNetwork = beforeNetworkRequest ?: return
        try {
            beforeNetwork()
        } catch (error: Exception) {
            Log.w(TAG, "Dream cloud network gate failed operation=$operationName error=${error.message}")
        }
    }

    /**
     * The checks run in order. PreparationTimeoutException maps to "timeout_budget_exhausted".
     * Next, the first HttpJsonException anywhere in the cause chain maps to its status, for
     * example "http_503". A message containing "timeout" in any case maps to "timeout". A blank
     * message maps to "provider_failed", and anything else to "provider_failed:" plus the first
     * 160 characters of the message.
     */
    private fun providerErrorForException(error: Exception): String {
        if (error is PreparationTimeoutException) return "timeout_budget_exhausted"
        val httpError = generateSequence<Throwable>(error) { it.cause }.filterIsInstance<HttpJsonException>().firstOrNull()
        if (httpError != null) {
            return "http_${httpError.statusCode}"
        }
        val message = error.message ?: ""
        return if (message.contains("timeout", ignoreCase = true)) "timeout" else if (message.isBlank()) "provider_failed" else "provider_failed:${message.take(160)}"
    }

    /**
     * Entries that are not objects or whose trimmed text is blank are skipped, and order is kept.
     * Tone defaults to "calm" and pause to 1200 ms, and emphasis items are trimmed with blanks
     * dropped. A missing array gives an empty list, which generate then rejects.
     */
    private fun parseSegments(dreamScriptObj: JSONObject): List<GeneratedScriptSegment> {
        val segmentsArray = dreamScriptObj.optJSONArray("segments") ?: return emptyList()
        val segments = mutableListOf<GeneratedScriptSegment>()
        for (i in 0 until segmentsArray.length()) {
            val segObj = segmentsArray.optJSONObject(i) ?: continue
            val text = segObj.optString("text", "").trim()
            if (text.isBlank()) continue
            segments.add(
                GeneratedScriptSegment(
                    text = text,
                    tone = segObj.optString("tone", "calm").trim().ifBlank { "calm" },
                    pauseAfterMs = segObj.optInt("pause_after_ms", 1200),
                    emphasis = readStringList(segObj.optJSONArray("emphasis"))
                )
            )
        }
        return segments
    }

    /**
     * Only two keys are read, each trimmed and left out when blank, so the map holds zero to two
     * entries. generate logs the "name" entry.
     */
    private fun parseDreamIntention(dreamScriptObj: JSONObject): Map<String, String> {
        val intentionObj = dreamScriptObj.optJSONObject("dream_intention") ?: return emptyMap()
        val result = mutableMapOf<String, String>()
        val name = intentionObj.optString("name", "").trim()
        if (name.isNotBlank()) result["name"] = name
        val anchorImage = intentionObj.optString("anchor_image", "").trim()
        if (anchorImage.isNotBlank()) result["anchor_image"] = anchorImage
        return result
    }

    /**
     * Entries with missing, blank, undecodable or empty-after-decoding audio are skipped. A
     * missing partIndex defaults to the 1-based array position, not to a count of kept parts. For
     * example, if entry 0 is invalid and entry 1 is valid with no index, the kept part gets
     * partIndex 2.
     */
    private fun parseTtsParts(response: JSONObject): List<CloudDreamTtsPart> {
        val ttsArray = response.optJSONArray("ttsParts") ?: return emptyList()
        val parts = mutableListOf<CloudDreamTtsPart>()
        for (index in 0 until ttsArray.length()) {
            val partObj = ttsArray.optJSONObject(index) ?: continue
            val partIndex = partObj.optInt("partIndex", index + 1)
            val audioBase64 = partObj.optString("audioBase64", "").trim()
            if (audioBase64.isBlank()) continue
            // A decoding failure skips only that part; the other parts are still returned.
            val audioBytes = try {
                Base64.decode(audioBase64, Base64.DEFAULT)
            } catch (_: Exception) {
                continue
            }
            if (audioBytes.isEmpty()) continue
            parts.add(
                CloudDreamTtsPart(
                    partIndex = partIndex,
                    audioBytes = audioBytes,
                    format = partObj.optString("format", "wav").ifBlank { "wav" }
                )
            )
        }
        return parts
    }

    /**
     * The request always carries provider and voiceId. A nested payload is added under the
     * provider's own key for each of the three supported providers, and any other provider throws.
     */
    private fun buildTtsRequest(voicePreset: VoicePreset): JSONObject {
        val hiddenTtsConfig = voicePreset.hiddenTtsConfig
        val ttsRequest = JSONObject()
            .put("provider", hiddenTtsConfig.provider)
            .put("voiceId", voicePreset.id)
        when (hiddenTtsConfig.provider) {
            "qwen3" -> ttsRequest.put("qwen3", buildQwen3Payload(hiddenTtsConfig))
            "mimo" -> ttsRequest.put("mimo", buildMimoPayload(hiddenTtsConfig))
            "cosyvoice" -> ttsRequest.put("cosyvoice", buildCosyVoicePayload(hiddenTtsConfig))
            else -> throw IllegalStateException("Unsupported TTS provider: ${hiddenTtsConfig.provider}")
        }
        return ttsRequest
    }

    /**
     * Missing or unparseable max_new_tokens and temperature fall back to 4096 and 1.0, and audio
     * format falls back to "wav". The style text goes through
     * MimoVoicePartSynthesizer.readAssistantTextPrompt before it is sent.
     */
    private fun buildMimoPayload(hiddenTtsConfig: HiddenTtsConfig): JSONObject {
        val maxNewTokens = hiddenTtsConfig.ttsParams["max_new_tokens"]?.toIntOrNull() ?: 4096
        val temperature = hiddenTtsConfig.ttsParams["temperature"]?.toDoubleOrNull() ?: 1.0
        return JSONObject()
            .put("model", hiddenTtsConfig.model)
            .put("speaker", hiddenTtsConfig.speaker)
            .put("styleInstruction", MimoVoicePartSynthesizer.readAssistantTextPrompt(hiddenTtsConfig.stylePrompt))
            .put("audioFormat", hiddenTtsConfig.ttsParams["audio_format"] ?: "wav")
            .put("maxTokens", maxNewTokens)
            .put("temperature", temperature)
    }

    /**
     * Preset params override the config: "voice" takes precedence over speaker and "instructions"
     * over stylePrompt. optimizeInstructions is true only for the exact text "true"; anything else
     * gives false.
     */
    private fun buildQwen3Payload(hiddenTtsConfig: HiddenTtsConfig): JSONObject =
        JSONObject()
            .put("model", hiddenTtsConfig.model)
            .put("voice", hiddenTtsConfig.ttsParams["voice"] ?: hiddenTtsConfig.speaker)
            .put("instructions", hiddenTtsConfig.ttsParams["instructions"] ?: hiddenTtsConfig.stylePrompt)
            .put("optimizeInstructions", hiddenTtsConfig.ttsParams["optimizeInstructions"]?.toBooleanStrictOrNull() ?: false)
            .put("languageType", hiddenTtsConfig.ttsParams["languageType"] ?: "Chinese")

    /**
     * A voice param overrides speaker. A missing or non-numeric sampleRate falls back to 24000,
     * and format falls back to "wav".
     */
    private fun buildCosyVoicePayload(hiddenTtsConfig: HiddenTtsConfig): JSONObject =
        JSONObject()
            .put("model", hiddenTtsConfig.model)
            .put("voice", hiddenTtsConfig.ttsParams["voice"] ?: hiddenTtsConfig.speaker)
            .put("sampleRate", hiddenTtsConfig.ttsParams["sampleRate"]?.toIntOrNull() ?: 24000)
            .put("format", hiddenTtsConfig.ttsParams["format"] ?: "wav")

    /**
     * A null array gives an empty list. Items are trimmed, blank ones dropped, and order is kept.
     */
    private fun readStringList(array: JSONArray?): List<String> {
        if (array == null) return emptyList()
        return buildList {
            for (i in 0 until array.length()) {
                val item = array.optString(i).trim()
                if (item.isNotBlank()) add(item)
            }
        }
    }

    /**
     * Every request carries profileId and dateTime. Without network context, the object is marked
     * "fast_handoff" and returned before any location or weather lookup.
     */
    private fun buildDreamSourceInjectables(
        profileId: String,
        calendar: Calendar,
        includeNetworkContext: Boolean
    ): JSONObject {
        val sourceInjectables = JSONObject()
            .put("profileId", profileId)
            .put("dateTime", buildDreamDateTime(calendar))
        if (!includeNetworkContext) {
            sourceInjectables.put("contextMode", "fast_handoff")
            return sourceInjectables
        }
        // Location and weather are each added only when their source returns data. Weather is
        // fetched with the location's city, or an empty string when there is no location or no
        // city.
        val locationData = AndroidLocationSource().resolve(null).data
        locationData?.let { sourceInjectables.put("location", JSONObject(it)) }
        val weatherData = AndroidWeatherSource().fetch(locationData?.get("city")?.toString().orEmpty()).data
        weatherData?.let { sourceInjectables.put("weather", JSONObject(it)) }
        return sourceInjectables
    }

    /**
     * Produces local calendar fields with a weekday label from a Monday-first list, plus the
     * default zone id.
     */
    private fun buildDreamDateTime(calendar: Calendar): JSONObject {
        val weekdays = listOf("周一", "周二", "周三", "周四", "周五", "周六", "周日")
        val javaDay = calendar.get(Calendar.DAY_OF_WEEK)
        // Calendar numbers Sunday as 1 and Saturday as 7, so the days are remapped to Monday-first
        // indexes. For example, SUNDAY maps to 6, the last label.
        val weekdayIndex = when (javaDay) {
            Calendar.MONDAY -> 0
            Calendar.TUESDAY -> 1
            Calendar.WEDNESDAY -> 2
            Calendar.THURSDAY -> 3
            Calendar.FRIDAY -> 4
            Calendar.SATURDAY -> 5
            Calendar.SUNDAY -> 6
            else -> 0
        }
        // Calendar.MONTH is zero-based, so 1 is added. January is stored as 0 and sent as 1.
        return JSONObject()
            .put("year", calendar.get(Calendar.YEAR))
            .put("month", calendar.get(Calendar.MONTH) + 1)
            .put("day", calendar.get(Calendar.DAY_OF_MONTH))
            .put("weekday", weekdays.getOrElse(weekdayIndex) { "周一" })
            .put("hour", calendar.get(Calendar.HOUR_OF_DAY))
            .put("minute", calendar.get(Calendar.MINUTE))
            .put("timezone", TimeZone.getDefault().id)
            .put("source", "android_system_clock")
    }

    companion object {
        const val TAG = "MorningTalk"
        const val CONNECT_TIMEOUT_MS = 8000
        const val SCRIPT_FAST_CLIENT_TIMEOUT_MS = 65_000
        /**
         * Both plan timeouts are in milliseconds. The quality attempt allows twice the fast
         * attempt's time, and the deadline budget can shorten either one.
         */
        const val SCRIPT_QUALITY_CLIENT_TIMEOUT_MS = 130_000
        const val SCRIPT_RETRY_BACKOFF_MS = 1000L
        /**
         * The minimum number of non-blank segments generate accepts before it treats the script as
         * unusable.
         */
        const val MIN_DREAM_SCRIPT_SEGMENTS = 4
        const val SCRIPT_POLICY_FAST_NO_THINKING = "fast_no_thinking"
        const val SCRIPT_POLICY_QUALITY_THINKING = "quality_thinking"
        /**
         * These two values double as job-type tags in handoffs and as endpoint labels. Any other
         * type string is treated as the script type.
         */
        const val SCRIPT_JOB_TYPE_DREAM_SCRIPT = "dream_script"
        const val SCRIPT_JOB_TYPE_DREAM_PACKAGE = "dream_package"
    }

    /**
     * One entry per synchronous attempt. index is 1-based and also drives the retry limit and the
     * policy tag sent in meta.
     */
    private data class ScriptRequestPlan(
        val index: Int,
        val policy: String,
        val timeoutMillis: Int
    ) {
        /**
         * Derived from index, for example "dream_script_attempt_2", and used as the trace
         * operation and deadline label for that attempt.
         */
        val operationName: String = "dream_script_attempt_$index"
    }

    /**
     * Holds everything needed to call any dream endpoint. gatewayHost holds the whole normalized
     * base URL, not just a host.
     */
    private data class DreamScriptRequest(
        val url: String,
        val jobUrl: String,
        val packageJobUrl: String,
        val headers: Map<String, String>,
        val body: JSONObject,
        val gatewayHost: String
    )
}

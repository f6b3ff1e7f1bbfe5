/*
 * Builds a morning-talk script request from locally collected context and a stored prompt spec,
 * sends it to a cloud gateway, and turns the gateway's JSON into a GeneratedScript or a package
 * result with decoded TTS audio. The synchronous path runs generate, generateFromCloud,
 * buildPromptPayload, executeScriptRequestPreferJob, then response checks and script parsing. The
 * job endpoint is tried first, and a two-attempt synchronous retry runs only when that endpoint is
 * reported unsupported. The package path is split in two: submitMorningPackageJob returns a
 * handoff holding a job id, and generateFromSubmittedPackage later fetches or awaits that job and
 * parses its script and audio parts. All paths share the gateway store, whose auth session is
 * cleared on auth failures, the HTTP client, and the optional beforeNetworkRequest hook.
 */
package cn.alravio.chenhua.generation

import android.content.Context
import android.util.Base64
import android.util.Log
import cn.alravio.chenhua.MorningPrepConfig
import cn.alravio.chenhua.catalog.HiddenTtsConfig
import cn.alravio.chenhua.catalog.VoicePreset
import org.json.JSONArray
import org.json.JSONObject

/**
 * httpClient defaults to a fresh JsonHttpClient. beforeNetworkRequest is an optional hook handed
 * to every CloudScriptJobClient and run before each synchronous script attempt. When the hook is
 * null, no gate runs.
 */
class CloudContentProvider(
    context: Context,
    private val cloudGatewayStore: CloudGatewayStore,
    private val httpClient: JsonHttpClient = JsonHttpClient(),
    private val beforeNetworkRequest: (() -> Unit)? = null
) : ContentProvider {

    /**
     * The application context is kept rather than the context passed in, so a provider that
     * outlives that context keeps no reference to it.
     */
    private val appContext = context.applicationContext
    /**
     * Lazy, so the prompt spec store is only created the first time a prompt is built.
     */
    private val promptSpecStore by lazy { PromptSpecStore(appContext) }

    /**
     * Delegates to generateFromCloud and normalises its failures. Any non-timeout exception first
     * gets the auth-session check, then is logged and traced, and is finally rethrown as an
     * IllegalStateException whose message starts with "cloud_script_failed:" and which keeps the
     * original as its cause.
     */
    override fun generate(
        config: MorningPrepConfig,
        voicePreset: VoicePreset,
        targetPlaybackMillis: Long,
        trace: GenerationTrace?,
        deadline: GenerationDeadline
    ): GeneratedScript {
        try {
            return generateFromCloud(config, voicePreset, targetPlaybackMillis, trace, deadline)
        } catch (error: Exception) {
            // A deadline expiry is passed on unchanged, without the auth check or wrapping, so
            // callers can tell it apart from a gateway failure.
            if (error is PreparationTimeoutException) {
                throw error
            }
            // Every other failure is first given to the gateway store, which clears the stored
            // auth session when the error is an auth failure.
            cloudGatewayStore.clearAuthSessionIfAuthFailure(error)
            // A message-less exception is reported by its class name, e.g. a bare
            // NullPointerException becomes "NullPointerException".
            val message = error.message ?: error.javaClass.simpleName
            Log.w(TAG, "Cloud content generation failed: $message")
            trace?.appendPhase("cloud_script_failed", message)
            throw IllegalStateException("cloud_script_failed: $message", error)
        }
    }

    /**
     * Submits a morning package job and returns at once, without waiting for the result. The
     * returned handoff carries the job id that generateFromSubmittedPackage needs later. Throws if
     * the gateway is not ready, if the voice uses an unsupported TTS provider, or if submission
     * fails.
     */
    fun submitMorningPackageJob(
        config: MorningPrepConfig,
        voicePreset: VoicePreset,
        targetPlaybackMillis: Long,
        trace: GenerationTrace?,
        deadline: GenerationDeadline
    ): CloudScriptJobHandoff {
        val gatewayConfig = cloudGatewayStore.load()
        // An unconfigured gateway throws IllegalStateException here, before any context is
        // collected.
        check(gatewayConfig.isReady()) { "Cloud gateway is not configured" }
        // Unlike the synchronous path, which uses the default of true, this call tells the
        // collector not to use network context.
        val payload = buildPromptPayload(
            gatewayConfig,
            config,
            voicePreset,
            targetPlaybackMillis,
            allowNetworkContext = false
        )
        // buildPromptPayload always writes "meta", but the fallback still creates it if it is
        // absent, so the TTS request always has a place to go.
        val meta = payload.body.optJSONObject("meta") ?: JSONObject().also { payload.body.put("meta", it) }
        // Adds the TTS request to the job body, so the package result can carry synthesized audio
        // next to the script.
        meta.put("ttsRequest", buildTtsRequest(voicePreset))
        val url = gatewayConfig.normalizedBaseUrl() + "/v1/morning/package/jobs"
        val jobId = try {
            CloudScriptJobClient(httpClient, beforeNetworkRequest, 0L).submitJob(
                submitUrl = url,
                body = payload.body,
                headers = gatewayHeaders(gatewayConfig),
                endpointLabel = SCRIPT_JOB_TYPE_MORNING_PACKAGE,
                deadline = deadline,
                trace = trace
            )
        } catch (error: Exception) {
            // The auth check runs, and then the same exception is rethrown unchanged, including
            // timeouts.
            cloudGatewayStore.clearAuthSessionIfAuthFailure(error)
            throw error
        }
        // submittedAtMillis is wall-clock time taken after submission has succeeded.
        return CloudScriptJobHandoff(
            jobId = jobId,
            jobType = SCRIPT_JOB_TYPE_MORNING_PACKAGE,
            submittedAtMillis = System.currentTimeMillis()
        )
    }

    /**
     * Collects the result of a job started by submitMorningPackageJob. Ordinary failures never
     * throw here; they come back as a result with a null script and a providerError code. The only
     * exception that escapes is CloudScriptJobPendingException, which is raised either by the
     * client or below, when a single poll hits a transient failure.
     */
    fun generateFromSubmittedPackage(
        config: MorningPrepConfig,
        voicePreset: VoicePreset,
        targetPlaybackMillis: Long,
        submittedScriptJobId: String,
        deadline: GenerationDeadline,
        trace: GenerationTrace? = null,
        singlePoll: Boolean = false
    ): CloudMorningPackageResult {
        val gatewayConfig = cloudGatewayStore.load()
        // The gateway check runs before the job-id check, so a blank id on an unconfigured gateway
        // reports "gateway_unconfigured".
        if (!gatewayConfig.isReady()) {
            return CloudMorningPackageResult(
                script = null,
                provider = "",
                providerError = "gateway_unconfigured",
                contextSummary = ""
            )
        }
        if (submittedScriptJobId.isBlank()) {
            return CloudMorningPackageResult(
                script = null,
                provider = "",
                providerError = "missing_morning_package_job",
                contextSummary = ""
            )
        }

        return try {
            // This is the same base URL used for submission; the client receives the job id
            // separately.
            val url = gatewayConfig.normalizedBaseUrl() + "/v1/morning/package/jobs"
            val client = CloudScriptJobClient(httpClient, beforeNetworkRequest)
            // singlePoll makes one fetch, for callers that poll again later; otherwise the client
            // waits on the job within the deadline.
            val response = if (singlePoll) {
                client.fetchSubmittedJobOnce(
                    submitUrl = url,
                    jobId = submittedScriptJobId,
                    headers = gatewayHeaders(gatewayConfig),
                    endpointLabel = SCRIPT_JOB_TYPE_MORNING_PACKAGE,
                    deadline = deadline,
                    trace = trace
                )
            } else {
                client.awaitSubmittedJob(
                    submitUrl = url,
                    jobId = submittedScriptJobId,
                    headers = gatewayHeaders(gatewayConfig),
                    endpointLabel = SCRIPT_JOB_TYPE_MORNING_PACKAGE,
                    deadline = deadline,
                    trace = trace
                )
            }
            parseMorningPackageResponse(response, config, voicePreset, targetPlaybackMillis)
        } catch (error: Exception) {
            // A job that is still pending passes through untouched, with no auth check, so the
            // caller can simply poll again.
            if (error is CloudScriptJobPendingException) {
                throw error
            }
            cloudGatewayStore.clearAuthSessionIfAuthFailure(error)
            // A single poll that hit a transient failure stays pending so it can be polled again later.
            if (singlePoll && (
                    error is PreparationTimeoutException ||
                        JsonHttpClient.isTransientTransportError(error) ||
                        JsonHttpClient.isRetryableHttpStatus(error)
                )
            ) {
                // The pending state records why the poll was deferred, e.g. "timeout", "network"
                // or "retryable_http", as chosen by providerErrorForException.
                throw CloudScriptJobPendingException(
                    endpointLabel = SCRIPT_JOB_TYPE_MORNING_PACKAGE,
                    jobId = submittedScriptJobId,
                    state = providerErrorForException(error)
                )
            }
            val message = error.message ?: error.javaClass.simpleName
            Log.w(TAG, "Morning package job failed: $message")
            // Reached for every non-transient error, and for any error outside single-poll mode.
            // For example, an awaited job that hits a PreparationTimeoutException returns
            // providerError "timeout" instead of throwing.
            CloudMorningPackageResult(
                script = null,
                provider = "",
                providerError = providerErrorForException(error),
                contextSummary = ""
            )
        }
    }

    /**
     * Runs the synchronous script flow and reports the timing of each phase to the log and the
     * trace. Throws when the gateway is unconfigured, when the response has ok false or lacks a
     * script, or when the parser had to use its fallback. Each of these becomes
     * cloud_script_failed in generate.
     */
    private fun generateFromCloud(
        config: MorningPrepConfig,
        voicePreset: VoicePreset,
        targetPlaybackMillis: Long,
        trace: GenerationTrace?,
        deadline: GenerationDeadline
    ): GeneratedScript {
        val totalStartedAt = System.currentTimeMillis()
        val gatewayConfig = cloudGatewayStore.load()
        check(gatewayConfig.isReady()) { "Cloud gateway is not configured" }

        val contextStartedAt = System.currentTimeMillis()
        Log.d(TAG, "Cloud script context collection started")
        // Context collection and prompt building run here, before any script request, so their
        // time is measured separately from the request.
        val payload = buildPromptPayload(gatewayConfig, config, voicePreset, targetPlaybackMillis)
        val contextElapsedMs = System.currentTimeMillis() - contextStartedAt
        Log.d(TAG, "Cloud script context collection completed in ${contextElapsedMs}ms: ${payload.contextSummary}")
        trace?.appendPhase("cloud_context_collected", "elapsedMs=$contextElapsedMs ${payload.contextSummary}")

        val requestStartedAt = System.currentTimeMillis()
        // The deadline goes only to the job path; the synchronous fallback is governed by its own
        // per-attempt timeouts.
        val response = executeScriptRequestPreferJob(gatewayConfig, payload, trace, deadline)
        val elapsedMs = System.currentTimeMillis() - requestStartedAt
        Log.d(TAG, "Cloud script request completed in ${elapsedMs}ms totalContentMs=${System.currentTimeMillis() - totalStartedAt}")
        trace?.appendPhase("cloud_script_done", "elapsedMs=$elapsedMs totalMs=${System.currentTimeMillis() - totalStartedAt} provider=${response.optString("provider", "unknown")}")
        // A missing or ok false flag fails the call. With no error object at all, the message is
        // "cloud_error: Cloud gateway failed".
        if (!response.optBoolean("ok", false)) {
            val errorObject = response.optJSONObject("error")
            val code = errorObject?.optString("code").orEmpty().ifBlank { "cloud_error" }
            val message = errorObject?.optString("message").orEmpty().ifBlank { "Cloud gateway failed" }
            throw IllegalStateException("$code: $message")
        }
        val providerField = response.optString("provider")
        // Traced only, so a script produced by the gateway's own fallback provider is still
        // accepted.
        if (providerField == "gateway_fallback" && trace != null) {
            val meta = response.optJSONObject("providerMeta")
            val reason = meta?.optString("reason")
            trace.appendPhase("content_gateway_fallback_used", reason ?: "unknown")
        }
        val scriptObject = response.optJSONObject("script")
            ?: throw IllegalStateException("Cloud gateway returned no script")
        // The script object is serialised back to a string, because the parser takes raw response
        // text.
        val parseResult = WebScriptParser.parseResponseDebug(scriptObject.toString())
        // A parse that fell back to the parser's fallback method counts as a malformed cloud
        // script, not as a usable result.
        if (parseResult.method == "fallback") {
            throw IllegalStateException("云端脚本格式异常")
        }

        // Warnings are ordered as follows: the script's own warnings, then the local context
        // warnings, then the gateway provider, then the remaining quota, which is -1 when the
        // quota object has no "remaining".
        val warnings = readStringList(scriptObject.optJSONArray("warnings")).toMutableList()
        warnings.addAll(payload.contextWarnings)
        warnings += "cloud gateway: ${response.optString("provider", "unknown")}"
        response.optJSONObject("quota")?.let { quota ->
            warnings += "cloud quota remaining: ${quota.optInt("remaining", -1)}"
        }

        return parseResult.script.copy(
            parseMethod = "cloud:${parseResult.method}",
            warnings = warnings,
            contextSummary = scriptObject.optString("context_summary").ifBlank { payload.contextSummary }
        )
    }

    /**
     * Collects context through a collector backed by a CloudSearchProvider that uses the same
     * gateway and HTTP client. It then builds the system prompt from the spec, the target duration
     * and the voice's TTS provider, and the user message from the collected context. The body has
     * the shape {prompt:{system,user},
     * meta:{voiceId,targetPlaybackMillis,scriptStyle,targetDurationSeconds}}, and callers add
     * further meta keys to it.
     */
    private fun buildPromptPayload(
        gateway: CloudGatewayConfig,
        config: MorningPrepConfig,
        voicePreset: VoicePreset,
        targetPlaybackMillis: Long,
        allowNetworkContext: Boolean = true
    ): PromptPayload {
        val preference = WebContentPreference.fromMorningPrepConfig(config)
        // A new search provider is built for each payload, so it always reflects the gateway
        // config that was just loaded.
        val searchProvider = CloudSearchProvider(gateway, httpClient)
        val context = AndroidContentContextCollector(
            appContext,
            searchProvider = searchProvider
        ).collect(preference, targetPlaybackMillis, allowNetworkContext)
        val spec = promptSpecStore.morningSpec
        val systemPrompt = WebPromptPort.buildSystemPrompt(spec, preference.targetDurationSeconds, voicePreset.hiddenTtsConfig.provider)
        val userPrompt = WebPromptPort.buildUserMessage(context.context, preference)
        val body = JSONObject()
            .put(
                "prompt",
                JSONObject()
                    .put("system", systemPrompt)
                    .put("user", userPrompt)
            )
            .put(
                "meta",
                JSONObject()
                    .put("voiceId", voicePreset.id)
                    .put("targetPlaybackMillis", targetPlaybackMillis)
                    .put("scriptStyle", config.scriptStyle)
                    .put("targetDurationSeconds", preference.targetDurationSeconds)
            )
        return PromptPayload(
            body = body,
            contextSummary = context.summary,
            contextWarnings = context.warnings
        )
    }

    /**
     * Prefers the asynchronous job endpoint at "/v1/morning/script/jobs", submitting and waiting
     * within the deadline. Only an error that CloudScriptJobClient.isUnsupported recognises
     * switches to the synchronous endpoint; every other error, including timeouts, propagates to
     * the caller.
     */
    private fun executeScriptRequestPreferJob(
        gateway: CloudGatewayConfig,
        payload: PromptPayload,
        trace: GenerationTrace?,
        deadline: GenerationDeadline
    ): JSONObject {
        val scriptUrl = gateway.normalizedBaseUrl() + "/v1/morning/script"
        val jobUrl = "$scriptUrl/jobs"
        val headers = cloudGatewayHeaders(gateway)
        return try {
            Log.d(TAG, "Cloud script job request started gatewayHost=${gateway.normalizedBaseUrl()}")
            CloudScriptJobClient(httpClient, beforeNetworkRequest).submitAndAwait(
                submitUrl = jobUrl,
                body = payload.body,
                headers = headers,
                endpointLabel = "morning_script",
                deadline = deadline,
                trace = trace
            )
        } catch (error: Exception) {
            if (!CloudScriptJobClient.isUnsupported(error)) {
                throw error
            }
            Log.w(TAG, "Cloud script job endpoint unsupported, falling back to sync request")
            trace?.appendPhase("script_job_unsupported", "falling back to sync")
            executeScriptRequestWithRetry(gateway, payload, trace)
        }
    }

    /**
     * Posts to the synchronous endpoint with up to two plans: first the quality policy with a
     * 130,000 ms timeout, then the fast policy with a 65,000 ms timeout. It returns the first
     * response received even when that response has ok false, because the caller checks ok.
     * Attempt timeouts plus the backoff add up to 196,000 ms.
     */
    private fun executeScriptRequestWithRetry(
        gateway: CloudGatewayConfig,
        payload: PromptPayload,
        trace: GenerationTrace?
    ): JSONObject {
        val scriptUrl = gateway.normalizedBaseUrl() + "/v1/morning/script"
        val headers = cloudGatewayHeaders(gateway)
        val gatewayHost = gateway.normalizedBaseUrl()
        // Quality attempt first; a retryable failure falls back to the faster policy.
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
        // Holds the error that ends the loop, which is then reported with the context summary
        // attached.
        var lastError: Exception? = null
        for (plan in attempts) {
            val startedAt = System.currentTimeMillis()
            try {
                trace?.updateOperation(plan.operationName, "started")
                Log.d(
                    TAG,
                    "Cloud script request attempt ${plan.index}/${attempts.size} started " +
                        "policy=${plan.policy} gatewayHost=$gatewayHost timeoutMs=${plan.timeoutMillis}"
                )
                trace?.appendPhase(
                    "script_attempt_start",
                    "attempt=${plan.index}/${attempts.size} policy=${plan.policy} timeoutMs=${plan.timeoutMillis} host=$gatewayHost"
                )
                // The gate runs before every attempt, including the retry.
                prepareNetworkRequest(plan.operationName)
                // Each attempt sends its own tagged copy, so the shared payload body is never
                // changed.
                val requestBody = bodyForScriptPolicy(payload.body, plan.policy, plan.index)
                val response = httpClient.postJson(
                    url = scriptUrl,
                    body = requestBody,
                    headers = headers,
                    timeoutMillis = plan.timeoutMillis,
                    connectTimeoutMillis = CLOUD_GATEWAY_CONNECT_TIMEOUT_MS,
                    readTimeoutMillis = plan.timeoutMillis
                )
                val elapsedMs = System.currentTimeMillis() - startedAt
                Log.d(
                    TAG,
                    "Cloud script request attempt ${plan.index}/${attempts.size} completed in ${elapsedMs}ms " +
                        "policy=${plan.policy} gatewayHost=$gatewayHost"
                )
                trace?.updateOperation(plan.operationName, "completed ${elapsedMs}ms")
                trace?.appendPhase(
                    "script_attempt_done",
                    "attempt=${plan.index}/${attempts.size} policy=${plan.policy} elapsedMs=$elapsedMs " +
                        "ok=${response.optBoolean("ok", false)} provider=${response.optString("provider", "unknown")}"
                )
                // A success on the second attempt is traced separately, to show that the retry was
                // the one that worked.
                if (plan.index > 1) {
                    trace?.appendPhase("script_retry_success", "attempt=${plan.index} policy=${plan.policy} elapsedMs=$elapsedMs")
                }
                return response
            } catch (error: Exception) {
                val elapsedMs = System.currentTimeMillis() - startedAt
                // Only a non-final attempt can retry. For example, a transient transport error on
                // attempt 1 of 2 gives true, while any failure on attempt 2 gives false.
                val canRetry = plan.index < attempts.size && isRetryableScriptError(error)
                Log.w(
                    TAG,
                    "Cloud script request attempt ${plan.index}/${attempts.size} failed " +
                        "elapsedMs=$elapsedMs policy=${plan.policy} gatewayHost=$gatewayHost " +
                        "retryable=$canRetry errorType=${error.message ?: error.javaClass.simpleName}"
                )
                trace?.updateOperation(plan.operationName, "failed ${elapsedMs}ms")
                trace?.appendPhase(
                    "script_attempt_failed",
                    "attempt=${plan.index}/${attempts.size} policy=${plan.policy} elapsedMs=$elapsedMs " +
                        "retryable=$canRetry error=${error.message ?: error.javaClass.simpleName}"
                )
                lastError = error
                if (!canRetry) {
                    // A non-retryable first failure ends the loop at once, without trying the fast
                    // policy.
                    break
                }
                trace?.appendPhase("script_retry", "attempt=${plan.index} policy=${plan.policy} elapsedMs=$elapsedMs")
                try {
                    // The backoff between attempts is one second; the fast attempt only starts
                    // after it.
                    Thread.sleep(SCRIPT_RETRY_BACKOFF_MS)
                } catch (sleepError: InterruptedException) {
                    // The interrupt flag is restored, and the interruption is reported in place of
                    // the HTTP error.
                    Thread.currentThread().interrupt()
                    lastError = sleepError
                    break
                }
            }
        }
        // The fallback message is used only when the loop recorded no error.
        throw formatContextSummaryError(
            lastError ?: IllegalStateException("Cloud script request failed"),
            payload.contextSummary
        )
    }

    /**
     * Makes a deep copy through a string round trip and tags its meta. For example, attempt 2 gets
     * meta.scriptAttemptPolicy "fast_no_thinking" and scriptAttemptIndex 2.
     */
    private fun bodyForScriptPolicy(body: JSONObject, policy: String, attemptIndex: Int): JSONObject {
        val copy = JSONObject(body.toString())
        val meta = copy.optJSONObject("meta") ?: JSONObject().also { copy.put("meta", it) }
        meta.put("scriptAttemptPolicy", policy)
        meta.put("scriptAttemptIndex", attemptIndex)
        return copy
    }

    /**
     * Retryable means a transient transport error or an HTTP status that JsonHttpClient classes as
     * retryable.
     */
    private fun isRetryableScriptError(error: Exception): Boolean {
        return JsonHttpClient.isTransientTransportError(error) ||
            JsonHttpClient.isRetryableHttpStatus(error)
    }

    /**
     * Runs the optional hook before a request. A hook that throws is only logged, so the request
     * still goes ahead.
     */
    private fun prepareNetworkRequest(operationName: String) {
        val gate = beforeNetworkRequest ?: return
        try {
            gate()
        } catch (error: Exception) {
            Log.w(TAG, "Cloud content network gate failed operation=$operationName error=${error.message}")
        }
    }

    /**
     * Appends the context summary to the message. For example, a message "timeout" with summary
     * "weather" becomes "timeout。素材: weather"; a blank summary leaves the message alone. A null
     * message is replaced by the fixed Chinese text.
     */
    private fun formatContextSummaryError(original: Exception, contextSummary: String): IllegalStateException {
        val baseMessage = original.message ?: "云端脚本请求失败"
        return if (contextSummary.isBlank()) {
            IllegalStateException(baseMessage)
        } else {
            IllegalStateException("$baseMessage。素材: $contextSummary")
        }
    }

    /**
     * A null array gives an empty list. Items are trimmed and blanks are dropped, e.g. [" a ", "",
     * "b"] becomes ["a", "b"].
     */
    private fun readStringList(array: JSONArray?): List<String> {
        if (array == null) return emptyList()
        val result = mutableListOf<String>()
        for (index in 0 until array.length()) {
            val item = array.optString(index).trim()
            if (item.isNotBlank()) {
                result += item
            }
        }
        return result
    }

    /**
     * Applies the same checks as generateFromCloud, but returns error results instead of throwing:
     * "code:message" when ok is false, "parse_error:no_script", or "parse_error:fallback". No
     * local context warnings are added here, because this path has no payload to take them from.
     */
    private fun parseMorningPackageResponse(
        response: JSONObject,
        config: MorningPrepConfig,
        voicePreset: VoicePreset,
        targetPlaybackMillis: Long
    ): CloudMorningPackageResult {
        if (!response.optBoolean("ok", false)) {
            val errorObject = response.optJSONObject("error")
            val errorKey = errorObject?.optString("code").orEmpty().ifBlank { "cloud_error" }
            val errorMessage = errorObject?.optString("message").orEmpty().ifBlank { "Cloud gateway failed" }
            return CloudMorningPackageResult(
                script = null,
                provider = "",
                providerError = "$errorKey:$errorMessage",
                contextSummary = ""
            )
        }
        val scriptObject = response.optJSONObject("script")
            ?: return CloudMorningPackageResult(null, "", "parse_error:no_script", "")
        val parseResult = WebScriptParser.parseResponseDebug(scriptObject.toString())
        if (parseResult.method == "fallback") {
            return CloudMorningPackageResult(null, "", "parse_error:fallback", "")
        }
        val warnings = readStringList(scriptObject.optJSONArray("warnings")).toMutableList()
        val gatewayProvider = response.optString("provider", "unknown")
        warnings += "cloud gateway: $gatewayProvider"
        response.optJSONObject("quota")?.let { quota ->
            warnings += "cloud quota remaining: ${quota.optInt("remaining", -1)}"
        }
        // With no payload summary available, a fixed label stands in when the script gives no
        // summary.
        val contextSummary = scriptObject.optString("context_summary").ifBlank { "cloud morning package" }
        val script = parseResult.script.copy(
            parseMethod = "cloud:${parseResult.method}",
            warnings = warnings,
            contextSummary = contextSummary
        )
        // The audio parts are parsed only after the script has parsed successfully; a failed
        // script never returns audio.
        val ttsParts = parseMorningTtsParts(response)
        return CloudMorningPackageResult(
            script = script,
            provider = gatewayProvider,
            providerError = null,
            contextSummary = contextSummary,
            ttsParts = ttsParts
        )
    }

    // Parts with missing, undecodable or empty audio are skipped.
    private fun parseMorningTtsParts(response: JSONObject): List<CloudMorningTtsPart> {
        val array = response.optJSONArray("ttsParts") ?: return emptyList()
        val parts = mutableListOf<CloudMorningTtsPart>()
        for (index in 0 until array.length()) {
            val item = array.optJSONObject(index) ?: continue
            // Without a partIndex, an item is numbered by its 1-based position, e.g. the third
            // element becomes part 3.
            val partIndex = item.optInt("partIndex", index + 1)
            val base64 = item.optString("audioBase64", "").trim()
            if (base64.isBlank()) continue
            val bytes = try {
                Base64.decode(base64, Base64.DEFAULT)
            } catch (error: Exception) {
                continue
            }
            if (bytes.isEmpty()) continue
            // A missing or blank format is treated as "wav".
            val format = item.optString("format", "wav").ifBlank { "wav" }
            parts += CloudMorningTtsPart(
                partIndex = partIndex,
                audioBytes = bytes,
                format = format
            )
        }
        return parts
    }

    /**
     * Both header helpers produce the same map, because this one simply delegates.
     */
    private fun gatewayHeaders(gateway: CloudGatewayConfig): Map<String, String> {
        return cloudGatewayHeaders(gateway)
    }

    /**
     * Produces {provider, voiceId, <provider>: settings}, with settings built for mimo, qwen3 or
     * cosyvoice. Any other provider throws. In submitMorningPackageJob that happens after context
     * collection but before anything is submitted.
     */
    private fun buildTtsRequest(voicePreset: VoicePreset): JSONObject {
        val hiddenTtsConfig = voicePreset.hiddenTtsConfig
        val root = JSONObject()
            .put("provider", hiddenTtsConfig.provider)
            .put("voiceId", voicePreset.id)
        when (hiddenTtsConfig.provider) {
            "mimo" -> {
                root.put("mimo", buildMimoPayload(hiddenTtsConfig))
            }

            "qwen3" -> {
                root.put("qwen3", buildQwen3Payload(hiddenTtsConfig))
            }

            "cosyvoice" -> {
                root.put("cosyvoice", buildCosyVoicePayload(hiddenTtsConfig))
            }

            else -> throw IllegalStateException("Unsupported TTS provider: ${hiddenTtsConfig.provider}")
        }
        return root
    }

    /**
     * Missing or unparseable parameters fall back to defaults: audio_format "wav", max_new_tokens
     * 4096 and temperature 1.0. For example, max_new_tokens "abc" gives 4096.
     */
    private fun buildMimoPayload(hiddenTtsConfig: HiddenTtsConfig): JSONObject {
        val ttsParams = hiddenTtsConfig.ttsParams
        return JSONObject()
            .put("model", hiddenTtsConfig.model)
            .put("speaker", hiddenTtsConfig.speaker)
            .put(
                "styleInstruction",
                MimoVoicePartSynthesizer.readAssistantTextPrompt(hiddenTtsConfig.stylePrompt)
            )
            .put("audioFormat", ttsParams["audio_format"] ?: "wav")
            .put("maxTokens", ttsParams["max_new_tokens"]?.toIntOrNull() ?: 4096)
            .put("temperature", ttsParams["temperature"]?.toDoubleOrNull() ?: 1.0)
    }

    /**
     * The voice and instructions in ttsParams override the preset's speaker and style prompt.
     * optimizeInstructions accepts only the exact strings "true" and "false"; anything else, e.g.
     * "TRUE", gives false. languageType defaults to "Chinese".
     */
    private fun buildQwen3Payload(hiddenTtsConfig: HiddenTtsConfig): JSONObject {
        val ttsParams = hiddenTtsConfig.ttsParams
        return JSONObject()
            .put("model", hiddenTtsConfig.model)
            .put("voice", ttsParams["voice"] ?: hiddenTtsConfig.speaker)
            .put("instructions", ttsParams["instructions"] ?: hiddenTtsConfig.stylePrompt)
            .put("optimizeInstructions", ttsParams["optimizeInstructions"]?.toBooleanStrictOrNull() ?: false)
            .put("languageType", ttsParams["languageType"] ?: "Chinese")
    }

    /**
     * sampleRate defaults to 24000 when it is missing or not an integer, and format defaults to
     * "wav".
     */
    private fun buildCosyVoicePayload(hiddenTtsConfig: HiddenTtsConfig): JSONObject {
        val ttsParams = hiddenTtsConfig.ttsParams
        return JSONObject()
            .put("model", hiddenTtsConfig.model)
            .put("voice", ttsParams["voice"] ?: hiddenTtsConfig.speaker)
            .put("sampleRate", ttsParams["sampleRate"]?.toIntOrNull() ?: 24000)
            .put("format", ttsParams["format"] ?: "wav")
    }

    /**
     * Checks run in order, so a timeout is classified before any transport or HTTP check. For
     * example, IllegalStateException("bad") becomes "provider_failed:bad", and its message is cut
     * to 160 characters.
     */
    private fun providerErrorForException(error: Exception): String {
        val message = error.message.orEmpty()
        return when {
            error is PreparationTimeoutException -> "timeout"
            JsonHttpClient.isTransientTransportError(error) -> "network"
            JsonHttpClient.isRetryableHttpStatus(error) -> "retryable_http"
            message.isNotBlank() -> "provider_failed:${message.take(160)}"
            else -> "provider_failed"
        }
    }

    /**
     * Carries the request body together with the local context summary and warnings, which are
     * used in error messages and in the script's warnings.
     */
    private data class PromptPayload(
        val body: JSONObject,
        val contextSummary: String,
        val contextWarnings: List<String>
    )

    /**
     * operationName, e.g. "script_attempt_2", is the key for the trace operation and the label the
     * gate logs.
     */
    private data class ScriptRequestPlan(
        val index: Int,
        val policy: String,
        val timeoutMillis: Int
    ) {
        val operationName = "script_attempt_$index"
    }

    /**
     * Timeouts are in milliseconds. Both attempts share the 8,000 ms connect timeout, and each
     * attempt's timeout is also used as its read timeout.
     */
    private companion object {
        private const val TAG = "MorningTalk"
        private const val CLOUD_GATEWAY_CONNECT_TIMEOUT_MS = 8_000
        private const val SCRIPT_POLICY_QUALITY_THINKING = "quality_thinking"
        private const val SCRIPT_POLICY_FAST_NO_THINKING = "fast_no_thinking"
        private const val SCRIPT_RETRY_BACKOFF_MS = 1_000L
        private const val SCRIPT_QUALITY_CLIENT_TIMEOUT_MS = 130_000
        private const val SCRIPT_FAST_CLIENT_TIMEOUT_MS = 65_000
        /**
         * This one value is both the endpoint label for the job client and the jobType in the
         * handoff.
         */
        private const val SCRIPT_JOB_TYPE_MORNING_PACKAGE = "morning_package"
    }
}

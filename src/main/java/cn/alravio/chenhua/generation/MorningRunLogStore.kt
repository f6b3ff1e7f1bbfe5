/*
 * Keeps a capped log of morning-run records as a JSON array in the app's files directory, and
 * renders recent runs as a Chinese diagnostic summary. Each public operation reads the whole file
 * through readAll, changes the list in memory, then rewrites it with writeAll. toJson and
 * parseRecord are the two halves of that round trip, so a field added to one must be added to the
 * other. Errors are swallowed: readers fall back to empty, null, 0 or a fixed message, and writers
 * silently do nothing. The summary also reads MorningGenerationJobStore for each run's job stage,
 * recovery attempts and heartbeat.
 */
package cn.alravio.chenhua.generation

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import cn.alravio.chenhua.catalog.VoiceCatalog
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

class MorningRunLogStore(context: Context) {

    /**
     * The application context outlives the caller's context; the version lookup and every
     * MorningGenerationJobStore built in the summary use it.
     */
    private val appContext = context.applicationContext
    private val logFile = File(context.filesDir, "field_test_logs.json")
    /**
     * The cap is applied only when upsert appends a new runId. ensureRecord appends without
     * trimming, so the file can hold more than 20 entries until the next appending upsert.
     */
    private val maxRecords = 20

    /**
     * A random UUID string; the summary shows only its first 8 characters.
     */
    fun newRunId(): String = java.util.UUID.randomUUID().toString()

    /**
     * Fills in a missing app version, then either replaces the stored record with the same runId
     * or appends the record. On an append, the oldest entries are dropped from the front: 20
     * stored plus 1 new gives 21, and index 0 is removed.
     */
    fun upsert(record: MorningRunRecord) {
        try {
            val recordWithVersion = withCurrentAppVersionIfMissing(record)
            val records = readAll().toMutableList()
            // indexOfLast replaces the newest copy when duplicates exist, which is the copy
            // loadAll keeps.
            val existingIndex = records.indexOfLast { it.runId == recordWithVersion.runId }
            if (existingIndex >= 0) {
                records[existingIndex] = recordWithVersion
            } else {
                records.add(recordWithVersion)
                // Only the append branch can grow the list, so trimming is needed only here.
                while (records.size > maxRecords) {
                    records.removeAt(0)
                }
            }
            writeAll(records)
        } catch (_: Exception) {
        }
    }

    /**
     * Returns the newest records first. With records A..E and limit 3, takeLast gives C,D,E, and
     * reversing gives E,D,C. A negative limit makes takeLast throw, and the catch returns an empty
     * list.
     */
    fun loadRecent(limit: Int = 3): List<MorningRunRecord> {
        return try {
            loadAll().takeLast(limit).reversed()
        } catch (_: Exception) {
            emptyList()
        }
    }

    /**
     * Removes duplicate runIds, keeping each one's last occurrence at that occurrence's position.
     * For [a1, b, a2], the reversed view is [a2, b, a1], distinctBy gives [a2, b], and reversing
     * again gives [b, a2].
     */
    fun loadAll(): List<MorningRunRecord> {
        return try {
            readAll()
                .asReversed()
                .distinctBy { it.runId }
                .reversed()
        } catch (_: Exception) {
            emptyList()
        }
    }

    /**
     * Sets feedback on the last record with this runId. An unknown runId returns before any write,
     * so the file is left untouched.
     */
    fun updateFeedback(runId: String, feedback: UserFeedback) {
        try {
            val records = readAll().toMutableList()
            val idx = records.indexOfLast { it.runId == runId }
            if (idx < 0) return
            records[idx] = records[idx].copy(userFeedback = feedback)
            writeAll(records)
        } catch (_: Exception) {
        }
    }

    /**
     * Returns the first match, while the mutators update the last match. These differ only when a
     * runId appears more than once.
     */
    fun findByRunId(runId: String): MorningRunRecord? {
        return try {
            readAll().firstOrNull { it.runId == runId }
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Adds a placeholder for runId only if no record with it exists. Fields not passed here take
     * the constructor defaults, and no app version is filled in until upsert. A blank runId is
     * ignored.
     */
    fun ensureRecord(runId: String, targetPlaybackMillis: Long) {
        if (runId.isBlank()) return
        try {
            val records = readAll().toMutableList()
            if (records.any { it.runId == runId }) return
            records.add(
                MorningRunRecord(
                    runId = runId,
                    targetPlaybackMillis = targetPlaybackMillis,
                    createdAtMillis = System.currentTimeMillis()
                )
            )
            writeAll(records)
        } catch (_: Exception) {
        }
    }

    /**
     * Appends a trace entry such as "07:02:13 phase: detail" to the last record with runId. An
     * unknown or blank runId writes nothing.
     */
    fun appendPhase(runId: String, phase: String, detail: String = "") {
        if (runId.isBlank()) return
        try {
            val records = readAll().toMutableList()
            val index = records.indexOfLast { it.runId == runId }
            if (index < 0) return
            val entry = buildString {
                append(formatTraceTime(System.currentTimeMillis()))
                append(' ')
                append(phase)
                // The detail is trimmed, redacted and capped at 300 by sanitizeError, then cut to
                // 220 characters. A blank result omits the ": detail" part. For example,
                // "api_key=abc123" becomes "api_key=[redacted]".
                sanitizeError(detail.trim()).takeIf { it.isNotBlank() }?.let { safeDetail ->
                    append(": ")
                    append(safeDetail.take(MAX_PHASE_DETAIL_CHARS))
                }
            }
            // takeLast keeps only the newest 18 entries: when 18 are already stored, adding one
            // drops the oldest.
            records[index] = records[index].copy(
                phaseTrace = (records[index].phaseTrace + entry).takeLast(MAX_PHASE_TRACE)
            )
            writeAll(records)
        } catch (_: Exception) {
        }
    }

    /**
     * Flags every other run for the same target that has neither succeeded nor played prepared or
     * fallback audio. It returns how many records matched, and records already flagged are counted
     * again. The file is written only if something matched, and a failure returns 0.
     */
    fun markSupersededForTarget(targetPlaybackMillis: Long, excludeRunId: String): Int {
        return try {
            val records = readAll().toMutableList()
            var changed = false
            var count = 0
            records.indices.forEach { i ->
                val record = records[i]
                val shouldSupersede = record.runId != excludeRunId &&
                    record.targetPlaybackMillis == targetPlaybackMillis &&
                    !record.generationSuccess &&
                    !record.playedPreparedAudio &&
                    !record.playedFallback
                if (shouldSupersede) {
                    records[i] = record.copy(superseded = true)
                    count++
                    changed = true
                }
            }
            if (changed) writeAll(records)
            count
        } catch (_: Exception) {
            0
        }
    }

    /**
     * Summarises the five most recent non-superseded records, newest first, numbered from #1. Each
     * record gets a header line with date, time, status, test label, playback duration and file
     * size. Optional lines follow for voice and topics, record metadata, source material, job
     * state, phase trace, schedule, durations, error, reason and feedback.
     */
    fun buildDiagnosticSummary(): String = try {
        val records = loadAll()
            .filterNot { it.superseded }
            .takeLast(5)
            .reversed()
        if (records.isEmpty()) {
            "尚无诊断记录。"
        } else {
            buildString {
                records.forEachIndexed { i, record ->
                    val target = formatDate(record.targetPlaybackMillis)
                    val targetTime = formatShortTime(record.targetPlaybackMillis)
                    val testLabel = if (record.isTestPlayback) " [测试]" else ""
                    val duration = if (record.playbackEndedAtMillis > 0L && record.playbackStartedAtMillis > 0L) {
                        formatDuration(record.playbackStartedAtMillis, record.playbackEndedAtMillis)
                    } else ""
                    val fileSize = if (record.audioFileBytes > 0L) formatFileSize(record.audioFileBytes) else ""
                    val now = System.currentTimeMillis()
                    // Pending means nothing succeeded or played, the schedule did not fail or get
                    // denied, and no error was recorded.
                    val isPending = !record.generationSuccess && !record.playedPreparedAudio &&
                        !record.playedFallback && record.scheduleStatus !in listOf("failed", "permission_denied") &&
                        record.errorMessage.isBlank()
                    // Expired means pending and the target is more than 10 minutes past. For a
                    // target of 07:00, it counts as expired once now is after 07:10.
                    val isExpired = isPending && record.targetPlaybackMillis > 0L &&
                        record.targetPlaybackMillis + EXPIRED_THRESHOLD_MS < now
                    val prepRecorded = record.prepStartedAtMillis > 0L || record.prepStage.isNotBlank()
                    // The prepare trigger is still in the future and no preparation has been
                    // recorded yet.
                    val isAwaitingPrepare = isPending && record.scheduleStatus == "success" &&
                        record.prepareTriggerMillis > now && !prepRecorded
                    // The range 1..now means a positive trigger time that has already passed while
                    // no preparation was recorded.
                    val isStalePrepareTrigger = isPending && record.scheduleStatus == "success" &&
                        record.prepareTriggerMillis in 1..now && !prepRecorded
                    // The first matching branch wins. A success with prepared playback comes
                    // first, then fallback playback, even when generation succeeded. For runs that
                    // did not succeed, explicit schedule and error states are checked before the
                    // time-derived ones. A success that was not played reaches the final else.
                    val friendlyStatus = when {
                        record.generationSuccess && record.playedPreparedAudio -> "生成成功 · 已播放"
                        record.playedFallback -> "备用音频"
                        !record.generationSuccess -> when {
                            record.scheduleStatus == "failed" -> "调度失败"
                            record.scheduleStatus == "permission_denied" -> "权限不足"
                            record.errorMessage.isNotBlank() -> "生成失败"
                            isExpired -> "已过期"
                            isAwaitingPrepare -> "待准备"
                            isStalePrepareTrigger -> "准备未启动"
                            record.prepStage.isNotBlank() -> "准备中(${record.prepStage})"
                            else -> {
                                // Only when no recorded state explains the run does the code ask
                                // the job store. A stale heartbeat is reported as interrupted,
                                // with the wording split on whether the target time has already
                                // passed.
                                val store = MorningGenerationJobStore(appContext)
                                val job = store.load(record.runId)
                                when {
                                    job?.stage == GenerationStage.READY -> "生成成功"
                                    job?.stage == GenerationStage.FAILED -> "生成失败"
                                    job != null && store.isHeartbeatStale(record.runId) ->
                                        if (record.targetPlaybackMillis < now) "准备中断/已过期" else "准备中断，可恢复"
                                    else -> "进行中"
                                }
                            }
                        }
                        else -> "生成成功"
                    }
                    val voiceName = VoiceCatalog.find(record.voiceId).name
                    // An empty topic list joins to a blank string, so it is shown as "默认".
                    val topics = record.topics.joinToString(",").ifBlank { "默认" }
                    append("#${i + 1}  $target $targetTime  $friendlyStatus")
                    if (testLabel.isNotBlank()) append(testLabel)
                    if (duration.isNotBlank()) append("  $duration")
                    if (fileSize.isNotBlank()) append("  $fileSize")
                    appendLine()
                    appendLine("  " + listOf(
                        "声音: $voiceName",
                        "话题: $topics",
                        record.tone.takeIf { it.isNotBlank() }?.let { "风格: $it" }
                    ).filterNotNull().joinToString("  "))
                    val runMetaItems = mutableListOf<String>()
                    if (record.runId.isNotBlank()) runMetaItems.add("id=${record.runId.take(8)}")
                    if (record.appVersionName.isNotBlank() || record.appVersionCode > 0L) {
                        // A blank version name is shown as "?", for example "版本 ?(42)".
                        runMetaItems.add("版本 ${record.appVersionName.ifBlank { "?" }}(${record.appVersionCode})")
                    }
                    if (record.createdAtMillis > 0L) {
                        runMetaItems.add("创建 ${formatDateTime(record.createdAtMillis)}")
                    }
                    if (record.scheduleSource.isNotBlank()) {
                        runMetaItems.add("来源 ${record.scheduleSource}")
                    }
                    if (runMetaItems.isNotEmpty()) {
                        appendLine("  记录: " + runMetaItems.joinToString("  "))
                    }
                    if (record.contextSummary.isNotBlank()) {
                        appendLine("  素材: ${record.contextSummary.take(100)}")
                    }
                    // Job details are shown unless the job is READY with zero recovery attempts,
                    // so a clean, finished job adds no line.
                    val job = MorningGenerationJobStore(appContext).load(record.runId)
                    if (job != null && (job.stage != GenerationStage.READY || job.attempt > 0)) {
                        val stageLabel = when (job.stage) {
                            GenerationStage.COLLECTING -> "collecting"
                            GenerationStage.SCRIPT -> "script"
                            GenerationStage.VOICE -> "voice"
                            GenerationStage.MIXING -> "mixing"
                            GenerationStage.READY -> "ready"
                            GenerationStage.FAILED -> "failed"
                            else -> job.stage.name.lowercase()
                        }
                        // Whole seconds since the last heartbeat; -1 marks a missing heartbeat and
                        // suppresses that item.
                        val heartbeatAgo = if (job.heartbeatAtMillis > 0L) {
                            (now - job.heartbeatAtMillis) / 1000
                        } else -1L
                        // The indent is appended first, and appendLine below completes the same
                        // line.
                        append("  ")
                        val jobItems = mutableListOf<String>()
                        jobItems.add("阶段: $stageLabel")
                        if (job.attempt > 0) jobItems.add("恢复: ${job.attempt}/${MorningGenerationJobStore.MAX_PREPARE_RECOVERY_ATTEMPTS}")
                        if (heartbeatAgo >= 0) jobItems.add("心跳: ${heartbeatAgo}s前")
                        if (job.lastError.isNotBlank()) jobItems.add("错误: ${job.lastError.take(60)}")
                        appendLine(jobItems.joinToString("  "))
                    }
                    if (record.phaseTrace.isNotEmpty()) {
                        // Shows only the newest 8 of up to 18 stored trace entries.
                        appendLine("  阶段: ${record.phaseTrace.takeLast(SUMMARY_PHASE_TRACE_COUNT).joinToString(" / ")}")
                    }
                    // The schedule line appears if either trigger is set. With no prepare trigger,
                    // a successful run shows "已有音频" in the PREPARE slot instead of "--".
                    if (record.prepareTriggerMillis > 0L || record.triggerMillis > 0L) {
                        val pt = when {
                            record.prepareTriggerMillis > 0L -> formatShortTime(record.prepareTriggerMillis)
                            record.generationSuccess -> "已有音频"
                            else -> "--"
                        }
                        val pl = if (record.triggerMillis > 0L) formatShortTime(record.triggerMillis) else "--"
                        appendLine("  调度: PREPARE $pt / PLAYBACK $pl")
                    }
                    val prepDur = if (record.prepStartedAtMillis > 0L && record.prepEndedAtMillis > 0L) {
                        formatDuration(record.prepStartedAtMillis, record.prepEndedAtMillis)
                    } else ""
                    val playDur = if (record.playbackStartedAtMillis > 0L && record.playbackEndedAtMillis > 0L) {
                        formatDuration(record.playbackStartedAtMillis, record.playbackEndedAtMillis)
                    } else ""
                    if (prepDur.isNotBlank() || playDur.isNotBlank()) {
                        val durationItems = mutableListOf<String>()
                        if (prepDur.isNotBlank()) durationItems.add("准备: $prepDur")
                        if (playDur.isNotBlank()) durationItems.add("播放: $playDur")
                        appendLine("  耗时: " + durationItems.joinToString("  "))
                    }
                    if (record.errorMessage.isNotBlank()) {
                        appendLine("  错误: ${record.errorMessage.take(80)}")
                    }
                    if (record.scheduleReason.isNotBlank()) {
                        appendLine("  说明: ${record.scheduleReason.take(80)}")
                    }
                    // Feedback is shown only when wokeUp was answered. A rememberedInfoCount of
                    // -1, the parse default, omits the count, and 3 shows as "记住3点".
                    record.userFeedback?.let { fb ->
                        if (fb.wokeUp != null) {
                            val woke = if (fb.wokeUp == true) "醒来" else "未醒"
                            val remembered = if (fb.rememberedInfoCount >= 0) "记住" + fb.rememberedInfoCount + "点" else ""
                            val voice = listOfNotNull(
                                fb.voiceFeel.takeIf { it.isNotBlank() },
                                fb.bgmBufferFeel.takeIf { it.isNotBlank() }
                            ).joinToString("、")
                            appendLine("  " + listOf(
                                "反馈: $woke",
                                remembered.takeIf { it.isNotBlank() },
                                voice.takeIf { it.isNotBlank() },
                                fb.notes.takeIf { it.isNotBlank() }
                            ).filterNotNull().joinToString("  "))
                        }
                    }
                    // A blank line goes between records but not after the last; trimEnd then
                    // removes the final line break.
                    if (i < records.lastIndex) appendLine()
                }
            }.trimEnd()
        }
    } catch (_: Exception) {
        "诊断记录读取失败。"
    }

    /**
     * A missing or blank file, or unparsable JSON, all yield an empty list. A later writeAll then
     * replaces the file with only the new list. Array elements that are not objects are skipped.
     */
    private fun readAll(): List<MorningRunRecord> {
        if (!logFile.exists()) return emptyList()
        return try {
            // The return inside ifBlank exits readAll itself, not just the lambda.
            val text = logFile.readText().ifBlank { return emptyList() }
            val array = JSONArray(text)
            buildList {
                for (i in 0 until array.length()) {
                    array.optJSONObject(i)?.let { add(parseRecord(it)) }
                }
            }
        } catch (_: Exception) {
            emptyList()
        }
    }

    /**
     * Rewrites the whole file as a JSON array indented by 2 spaces, creating the parent directory
     * if needed. Callers see no error when the write fails.
     */
    private fun writeAll(records: List<MorningRunRecord>) {
        try {
            val array = JSONArray()
            records.forEach { array.put(it.toJson()) }
            logFile.parentFile?.mkdirs()
            logFile.writeText(array.toString(2))
        } catch (_: Exception) {
        }
    }

    /**
     * The feedback booleans are written only when non-null, so parseRecord's has() check can
     * restore them as null.
     */
    private fun MorningRunRecord.toJson(): JSONObject {
        return JSONObject().apply {
            put("runId", runId)
            put("targetPlaybackMillis", targetPlaybackMillis)
            put("createdAtMillis", createdAtMillis)
            put("appVersionName", appVersionName)
            put("appVersionCode", appVersionCode)
            put("scheduleStatus", scheduleStatus)
            put("scheduleReason", scheduleReason)
            put("scheduleSource", scheduleSource)
            put("prepareTriggerMillis", prepareTriggerMillis)
            put("triggerMillis", triggerMillis)
            put("prepStage", prepStage)
            put("prepStartedAtMillis", prepStartedAtMillis)
            put("prepEndedAtMillis", prepEndedAtMillis)
            put("generationSuccess", generationSuccess)
            put("errorMessage", errorMessage)
            put("voiceId", voiceId)
            put("topics", JSONArray(topics))
            put("tone", tone)
            put("durationSeconds", durationSeconds)
            put("audioPath", audioPath)
            put("audioFileBytes", audioFileBytes)
            put("scriptTitle", scriptTitle)
            put("scriptText", scriptText)
            put("contextSummary", contextSummary)
            put("phaseTrace", JSONArray(phaseTrace))
            put("superseded", superseded)
            put("isTestPlayback", isTestPlayback)
            put("playedPreparedAudio", playedPreparedAudio)
            put("playedFallback", playedFallback)
            put("playbackStartedAtMillis", playbackStartedAtMillis)
            put("playbackEndedAtMillis", playbackEndedAtMillis)
            userFeedback?.let { fb ->
                val fbJson = JSONObject().apply {
                    fb.wokeUp?.let { put("wokeUp", it) }
                    fb.fellAsleepAgain?.let { put("fellAsleepAgain", it) }
                    put("rememberedInfoCount", fb.rememberedInfoCount)
                    put("voiceFeel", fb.voiceFeel)
                    put("bgmBufferFeel", fb.bgmBufferFeel)
                    put("notes", fb.notes)
                }
                put("userFeedback", fbJson)
            }
        }
    }

    /**
     * Every field has a default, so entries missing keys still load instead of being dropped.
     */
    private fun parseRecord(obj: JSONObject): MorningRunRecord {
        val feedbackObj = obj.optJSONObject("userFeedback")
        val feedback = feedbackObj?.let { fb ->
            UserFeedback(
                wokeUp = if (fb.has("wokeUp")) fb.optBoolean("wokeUp") else null,
                fellAsleepAgain = if (fb.has("fellAsleepAgain")) fb.optBoolean("fellAsleepAgain") else null,
                rememberedInfoCount = fb.optInt("rememberedInfoCount", -1),
                voiceFeel = fb.optString("voiceFeel", ""),
                bgmBufferFeel = fb.optString("bgmBufferFeel", ""),
                notes = fb.optString("notes", "")
            )
        }
        return MorningRunRecord(
            runId = obj.optString("runId", ""),
            targetPlaybackMillis = obj.optLong("targetPlaybackMillis", 0L),
            createdAtMillis = obj.optLong("createdAtMillis", 0L),
            appVersionName = obj.optString("appVersionName", ""),
            appVersionCode = obj.optLong("appVersionCode", 0L),
            scheduleStatus = obj.optString("scheduleStatus", ""),
            scheduleReason = obj.optString("scheduleReason", ""),
            scheduleSource = obj.optString("scheduleSource", ""),
            prepareTriggerMillis = obj.optLong("prepareTriggerMillis", 0L),
            triggerMillis = obj.optLong("triggerMillis", 0L),
            prepStage = obj.optString("prepStage", ""),
            prepStartedAtMillis = obj.optLong("prepStartedAtMillis", 0L),
            prepEndedAtMillis = obj.optLong("prepEndedAtMillis", 0L),
            generationSuccess = obj.optBoolean("generationSuccess", false),
            errorMessage = obj.optString("errorMessage", ""),
            voiceId = obj.optString("voiceId", ""),
            topics = buildList {
                // Topics keep blank and untrimmed entries, unlike phaseTrace, which goes through
                // readStringArray.
                val arr = obj.optJSONArray("topics")
                if (arr != null) for (i in 0 until arr.length()) add(arr.optString(i, ""))
            },
            tone = obj.optString("tone", ""),
            durationSeconds = obj.optInt("durationSeconds", 0),
            audioPath = obj.optString("audioPath", ""),
            audioFileBytes = obj.optLong("audioFileBytes", 0L),
            scriptTitle = obj.optString("scriptTitle", ""),
            scriptText = obj.optString("scriptText", ""),
            contextSummary = obj.optString("contextSummary", ""),
            phaseTrace = readStringArray(obj.optJSONArray("phaseTrace")),
            superseded = obj.optBoolean("superseded", false),
            isTestPlayback = obj.optBoolean("isTestPlayback", false),
            playedPreparedAudio = obj.optBoolean("playedPreparedAudio", false),
            playedFallback = obj.optBoolean("playedFallback", false),
            playbackStartedAtMillis = obj.optLong("playbackStartedAtMillis", 0L),
            playbackEndedAtMillis = obj.optLong("playbackEndedAtMillis", 0L),
            userFeedback = feedback
        )
    }

    /**
     * Trims each element and drops blank ones; a null array gives an empty list.
     */
    private fun readStringArray(array: JSONArray?): List<String> {
        if (array == null) return emptyList()
        return buildList {
            for (i in 0 until array.length()) {
                val value = array.optString(i, "").trim()
                if (value.isNotBlank()) add(value)
            }
        }
    }

    /**
     * Used only by upsert. A non-blank name and a positive code are kept as they are, and each
     * missing part is filled from the installed package. If the lookup fails, the name stays blank
     * and the code stays 0.
     */
    private fun withCurrentAppVersionIfMissing(record: MorningRunRecord): MorningRunRecord {
        if (record.appVersionName.isNotBlank() && record.appVersionCode > 0L) return record
        val packageInfo = try {
            // API 33 and later take the PackageInfoFlags overload; older levels use the int-flag
            // form.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                appContext.packageManager.getPackageInfo(
                    appContext.packageName,
                    PackageManager.PackageInfoFlags.of(0)
                )
            } else {
                @Suppress("DEPRECATION")
                appContext.packageManager.getPackageInfo(appContext.packageName, 0)
            }
        } catch (_: Exception) {
            null
        }
        val versionName = packageInfo?.versionName.orEmpty()
        val versionCode = packageInfo?.let {
            // longVersionCode exists from API 28; below that, the int versionCode is widened to
            // Long.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) it.longVersionCode else {
                @Suppress("DEPRECATION")
                it.versionCode.toLong()
            }
        } ?: 0L
        return record.copy(
            appVersionName = record.appVersionName.ifBlank { versionName },
            appVersionCode = if (record.appVersionCode > 0L) record.appVersionCode else versionCode
        )
    }

    companion object {
        /**
         * 10 minutes, which is 600000 ms.
         */
        val EXPIRED_THRESHOLD_MS = 10 * 60 * 1000L
        /**
         * Maximum number of trace entries stored per record.
         */
        val MAX_PHASE_TRACE = 18
        /**
         * Number of trace entries shown per record in the summary.
         */
        val SUMMARY_PHASE_TRACE_COUNT = 8
        /**
         * Maximum length of a trace detail after redaction.
         */
        val MAX_PHASE_DETAIL_CHARS = 220

        /**
         * Matches a key word, optional spaces, ":" or "=", and the following non-space token. It
         * keeps the key word as written and replaces the rest with "=[redacted]", so "Bearer: xyz"
         * becomes "Bearer=[redacted]". The result is then capped at 300 characters.
         */
        fun sanitizeError(error: String): String =
            error.replace(
                Regex("""(api[_-]?key|authorization|bearer)\s*[:=]\s*[\S]+""", RegexOption.IGNORE_CASE),
                "$1=[redacted]"
            ).take(300)

        /**
         * Hour and minute in the default locale and time zone.
         */
        fun formatShortTime(millis: Long): String =
            java.text.SimpleDateFormat("HH:mm", java.util.Locale.getDefault()).format(java.util.Date(millis))

        /**
         * Returns an empty string unless both times are positive and end is after start. A
         * difference of 125000 ms is 125 s, shown as "2m5s"; 45 s shows as "45s"; under one second
         * shows as "0s".
         */
        fun formatDuration(startMillis: Long, endMillis: Long): String {
            if (startMillis <= 0L || endMillis <= 0L || endMillis <= startMillis) return ""
            val seconds = ((endMillis - startMillis) / 1000).toInt()
            return if (seconds >= 60) "${seconds / 60}m${seconds % 60}s" else "${seconds}s"
        }

        /**
         * For example, 1572864 bytes shows as "1.5MB", 2048 as "2KB" and 500 as "500B". Zero or
         * negative values give an empty string.
         */
        fun formatFileSize(bytes: Long): String {
            return when {
                bytes >= 1024 * 1024 -> "%.1fMB".format(bytes / (1024.0 * 1024.0))
                bytes >= 1024 -> "%.0fKB".format(bytes / 1024.0)
                bytes > 0 -> "${bytes}B"
                else -> ""
            }
        }

        /**
         * Returns an empty string for non-positive input. For a Sunday, DAY_OF_WEEK is 1 and
         * (1+5)%7 = 6, which selects 周日.
         */
        fun formatDate(millis: Long): String {
            if (millis <= 0L) return ""
            val cal = java.util.Calendar.getInstance().apply { timeInMillis = millis }
            // DAY_OF_WEEK runs Sunday=1..Saturday=7; shift so Monday maps to index 0
            val wd = WEEKDAY_ZH[(cal.get(java.util.Calendar.DAY_OF_WEEK) + 5) % 7]
            return java.text.SimpleDateFormat("MM-dd", java.util.Locale.getDefault()).format(cal.time) + " $wd"
        }

        /**
         * Second precision, so trace entries within the same minute can still be told apart.
         */
        fun formatTraceTime(millis: Long): String =
            java.text.SimpleDateFormat("HH:mm:ss", java.util.Locale.getDefault()).format(java.util.Date(millis))

        /**
         * Combines date, weekday and HH:mm, for example "03-04 周一 07:00"; non-positive input gives
         * an empty string.
         */
        fun formatDateTime(millis: Long): String {
            if (millis <= 0L) return ""
            return "${formatDate(millis)} ${formatShortTime(millis)}"
        }

        /**
         * Monday-first order, matching the index formatDate computes.
         */
        val WEEKDAY_ZH = listOf("周一", "周二", "周三", "周四", "周五", "周六", "周日")
    }
}

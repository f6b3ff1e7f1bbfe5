/*
 * Keeps a record for each morning generation run in one JSON array file in the app's files
 * directory, keyed by a random run id. Every change reads the whole file, replaces or appends one
 * record in memory and writes the whole array back. Failures are swallowed: lookups return null or
 * an empty list, and a failed write is dropped. Heartbeat times let callers tell a live run from a
 * stale one. Superseding marks a target's older unfinished runs so that only the newest run counts
 * for that playback time.
 */
package cn.alravio.chenhua.generation

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.util.UUID

class MorningGenerationJobStore(context: Context) {
    private val storeFile = File(context.filesDir, "gen_jobs.json")
    /**
     * Applied only when a new record is appended, never when an existing one is replaced.
     */
    private val maxRecords = 20

    fun newRunId(): String = UUID.randomUUID().toString()

    /**
     * The file keeps each run id once, because upsert replaces a match in place. A missing file,
     * blank content or bad JSON all give null.
     */
    fun load(runId: String): MorningGenerationJob? = try {
        readAll().find { it.runId == runId }
    } catch (_: Exception) {
        null
    }

    fun loadLatestForTarget(targetPlaybackMillis: Long): MorningGenerationJob? =
        try {
            // Records are stored in the order they were first added, so the last match is the
            // newest run for this target that has not been superseded.
            readAll().lastOrNull { it.targetPlaybackMillis == targetPlaybackMillis && !it.superseded }
        } catch (_: Exception) { null }

    /**
     * A run counts as running only if it is not in a terminal stage and its heartbeat is set and
     * recent. With a heartbeat at 100_000 and now at 134_999, the gap of 34_999 is under 35_000,
     * so the run matches. At 135_000 it does not, and a heartbeat of 0 never matches.
     */
    fun loadLatestRunningForTarget(targetPlaybackMillis: Long): MorningGenerationJob? =
        try {
            val now = System.currentTimeMillis()
            readAll().lastOrNull {
                it.targetPlaybackMillis == targetPlaybackMillis &&
                    !it.superseded &&
                    it.stage != GenerationStage.READY &&
                    it.stage != GenerationStage.FAILED &&
                    it.stage != GenerationStage.SUPERSEDED &&
                    it.heartbeatAtMillis > 0L &&
                    now - it.heartbeatAtMillis < JOB_STALE_HEARTBEAT_MS
            }
        } catch (_: Exception) {
            null
        }

    fun loadAllActiveJobs(): List<MorningGenerationJob> = try {
        readAll().filter { !it.superseded }
    } catch (_: Exception) {
        emptyList()
    }

    fun upsert(job: MorningGenerationJob) {
        try {
            val all = readAll().toMutableList()
            // Replacing in place keeps the record's position, which the last-match lookups rely on
            // for recency.
            val idx = all.indexOfLast { it.runId == job.runId }
            if (idx >= 0) {
                all[idx] = job
            } else {
                all.add(job)
                // Keep only the newest records; the oldest are dropped first.
                while (all.size > maxRecords) all.removeAt(0)
            }
            writeAll(all)
        } catch (_: Exception) {}
    }

    /**
     * Only unfinished runs are marked, so READY and FAILED results for the target survive. The run
     * given by exceptRunId is skipped, so the caller's own run is never superseded.
     */
    fun markSupersededForTarget(targetPlaybackMillis: Long, exceptRunId: String) {
        try {
            val all = readAll().toMutableList()
            var changed = false
            for (index in all.indices) {
                val job = all[index]
                if (job.runId != exceptRunId &&
                    job.targetPlaybackMillis == targetPlaybackMillis &&
                    job.stage != GenerationStage.READY &&
                    job.stage != GenerationStage.FAILED
                ) {
                    all[index] = job.copy(
                        stage = GenerationStage.SUPERSEDED,
                        superseded = true
                    )
                    changed = true
                }
            }
            // The file is rewritten only when at least one record changed.
            if (changed) writeAll(all)
        } catch (_: Exception) {}
    }

    fun isHeartbeatStale(runId: String): Boolean {
        val job = load(runId) ?: return true
        val now = System.currentTimeMillis()
        // A missing record counts as stale. A heartbeat of 0 gives a gap equal to the current
        // time, so that run is stale too.
        return (now - job.heartbeatAtMillis) > JOB_STALE_HEARTBEAT_MS
    }

    fun markFailed(runId: String, error: String) {
        // This and the other update helpers load and then upsert, which reads the file twice and
        // writes it once. They do nothing if the run id is unknown.
        val job = load(runId) ?: return
        upsert(job.copy(stage = GenerationStage.FAILED, lastError = error))
    }

    fun updateHeartbeat(runId: String) {
        val job = load(runId) ?: return
        upsert(job.copy(heartbeatAtMillis = System.currentTimeMillis()))
    }

    fun updateOperation(
        runId: String,
        operationName: String,
        message: String
    ) {
        val job = load(runId) ?: return
        val now = System.currentTimeMillis()
        upsert(
            job.copy(
                heartbeatAtMillis = now,
                operationName = operationName,
                operationStartedAtMillis = if (job.operationName == operationName) {
                    job.operationStartedAtMillis
                } else {
                    now
                },
                operationUpdatedAtMillis = now,
                lastProgressMessage = message
            )
        )
    }

    /**
     * contextSummary defaults to empty, so a call that leaves it out clears the stored summary.
     * The stage start time resets even when the stage is unchanged.
     */
    fun updateStage(runId: String, stage: GenerationStage, contextSummary: String = "") {
        val job = load(runId) ?: return
        upsert(
            job.copy(
                stage = stage,
                stageStartedAtMillis = System.currentTimeMillis(),
                heartbeatAtMillis = System.currentTimeMillis(),
                contextSummary = contextSummary
            )
        )
    }

    fun incrementAttempt(runId: String): Int {
        // An unknown run gives 1 and stores nothing. Otherwise the stored count goes up by one,
        // for example from 0 to 1.
        val job = load(runId) ?: return 1
        val next = job.attempt + 1
        upsert(job.copy(attempt = next))
        return next
    }

    fun markRecoveryAbandoned(runId: String) {
        val job = load(runId) ?: return
        // Only the listed in-progress stages become FAILED. Every other stage, including READY,
        // FAILED and SUPERSEDED, is left as is.
        when (job.stage) {
            GenerationStage.SCHEDULED,
            GenerationStage.COLLECTING,
            GenerationStage.SCRIPT,
            GenerationStage.VOICE,
            GenerationStage.MIXING -> {
                upsert(job.copy(stage = GenerationStage.FAILED, lastError = "recovery abandoned"))
            }
            else -> Unit
        }
    }

    private fun readAll(): List<MorningGenerationJob> {
        if (!storeFile.exists()) return emptyList()
        return try {
            val raw = storeFile.readText()
            if (raw.isBlank()) return emptyList()
            val arr = JSONArray(raw)
            buildList {
                for (i in 0 until arr.length()) {
                    // Array entries that are not JSON objects are skipped instead of failing the
                    // whole read.
                    arr.optJSONObject(i)?.let { add(parse(it)) }
                }
            }
        } catch (_: Exception) {
            emptyList()
        }
    }

    private fun writeAll(records: List<MorningGenerationJob>) {
        try {
            val arr = JSONArray()
            records.forEach { arr.put(toJson(it)) }
            storeFile.parentFile?.mkdirs()
            // The whole array is written with two-space indentation, replacing the previous
            // contents.
            storeFile.writeText(arr.toString(2))
        } catch (_: Exception) {}
    }

    /**
     * The keys here must match the ones parse reads, or fields will come back as their defaults.
     */
    private fun toJson(job: MorningGenerationJob): JSONObject = JSONObject().apply {
        put("runId", job.runId)
        put("targetPlaybackMillis", job.targetPlaybackMillis)
        put("configSnapshot", job.configSnapshot)
        put("stage", job.stage.name)
        put("stageStartedAtMillis", job.stageStartedAtMillis)
        put("heartbeatAtMillis", job.heartbeatAtMillis)
        put("attempt", job.attempt)
        put("lastError", job.lastError)
        put("contextSummary", job.contextSummary)
        put("outputAudioPath", job.outputAudioPath)
        put("createdAtMillis", job.createdAtMillis)
        put("superseded", job.superseded)
        put("operationName", job.operationName)
        put("operationStartedAtMillis", job.operationStartedAtMillis)
        put("operationUpdatedAtMillis", job.operationUpdatedAtMillis)
        put("lastProgressMessage", job.lastProgressMessage)
        put("scriptJobId", job.scriptJobId)
        put("scriptJobType", job.scriptJobType)
        put("scriptJobSubmittedAtMillis", job.scriptJobSubmittedAtMillis)
    }

    /**
     * Missing keys fall back to zero, empty string or false, so partial objects still load.
     */
    private fun parse(obj: JSONObject): MorningGenerationJob = MorningGenerationJob(
        runId = obj.optString("runId", ""),
        targetPlaybackMillis = obj.optLong("targetPlaybackMillis", 0L),
        configSnapshot = obj.optString("configSnapshot", ""),
        // Unknown stage names fall back to SCHEDULED.
        stage = runCatching {
            GenerationStage.valueOf(obj.optString("stage", GenerationStage.SCHEDULED.name))
        }.getOrDefault(GenerationStage.SCHEDULED),
        stageStartedAtMillis = obj.optLong("stageStartedAtMillis", 0L),
        heartbeatAtMillis = obj.optLong("heartbeatAtMillis", 0L),
        attempt = obj.optInt("attempt", 0),
        lastError = obj.optString("lastError", ""),
        contextSummary = obj.optString("contextSummary", ""),
        outputAudioPath = obj.optString("outputAudioPath", ""),
        createdAtMillis = obj.optLong("createdAtMillis", 0L),
        superseded = obj.optBoolean("superseded", false),
        operationName = obj.optString("operationName", ""),
        operationStartedAtMillis = obj.optLong("operationStartedAtMillis", 0L),
        operationUpdatedAtMillis = obj.optLong("operationUpdatedAtMillis", 0L),
        lastProgressMessage = obj.optString("lastProgressMessage", ""),
        scriptJobId = obj.optString("scriptJobId", ""),
        scriptJobType = obj.optString("scriptJobType", ""),
        scriptJobSubmittedAtMillis = obj.optLong("scriptJobSubmittedAtMillis", 0L)
    )

    companion object {
        // At a 10 s heartbeat interval, the 35 s stale limit is passed only after about three
        // heartbeats in a row are missed.
        const val JOB_HEARTBEAT_INTERVAL_MS = 10_000L
        const val JOB_STALE_HEARTBEAT_MS = 35_000L
        const val MAX_PREPARE_RECOVERY_ATTEMPTS = 18
        const val PREPARE_RECOVERY_DELAY_MS = 20_000L
    }
}

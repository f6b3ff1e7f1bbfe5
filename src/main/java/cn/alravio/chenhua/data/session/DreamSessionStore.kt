/*
 * Keeps a bounded history of dream sessions in one JSON array file under the app's files
 * directory. Each method that touches the file reads the whole file, edits the list in memory and,
 * when writing, rewrites the whole file. Records therefore stay in insertion order, oldest first.
 * File and parse errors are swallowed: reads fall back to empty or null, and failed writes are
 * dropped without notice.
 */
package cn.alravio.chenhua.data.session

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.util.UUID

/**
 * 梦境会话仓库：将 [DreamSessionState] 作为 JSON 数组持久化到应用私有目录的单个 JSON 文件中。
 * 保留最近 [maxRecords] 条会话，旧条目会被丢弃。
 */
class DreamSessionStore(context: Context) {
    private val logFile = File(context.filesDir, "dream_sessions.json")
    /**
     * Cap on stored sessions, enforced only when a new session is appended.
     */
    private val maxRecords = 10

    /** 生成一个新的 UUID 会话 ID。 */
    fun newSessionId(): String = UUID.randomUUID().toString()

    /**
     * 按 sessionId 插入或更新一条会话状态。
     * 找到已有条目时替换，否则追加，并裁剪列表以保持条目数不超过上限。
     */
    fun upsert(session: DreamSessionState) {
        runCatching {
            val records = readAll().toMutableList()
            // Matching the last occurrence means that if duplicates exist, only the newest copy is
            // replaced. An updated session keeps its position, so its age for trimming comes from
            // when it was first added.
            val existingIndex = records.indexOfLast { it.sessionId == session.sessionId }
            if (existingIndex >= 0) {
                records[existingIndex] = session
            } else {
                records.add(session)
                // Trimming drops from the front, which holds the oldest record: with 10 stored,
                // adding an 11th removes the first and leaves 10.
                while (records.size > maxRecords) {
                    records.removeAt(0)
                }
            }
            writeAll(records)
        }
    }

    /** 按 ID 查找会话，不存在时返回 null。 */
    fun findBySessionId(sessionId: String): DreamSessionState? = runCatching {
        readAll().firstOrNull { it.sessionId == sessionId }
    }.getOrNull()

    /** 返回最近的若干条会话记录，最多不超过 [limit] 条。 */
    fun loadRecent(limit: Int = 5): List<DreamSessionState> = runCatching {
        // Records are stored oldest first, so taking the tail and reversing gives newest first:
        // with 7 stored and limit 5, records 7 down to 3 are returned. A negative limit throws
        // inside runCatching and yields an empty list.
        readAll().takeLast(limit).reversed()
    }.getOrElse { emptyList() }

    /**
     * 把所有仍处于待播放状态（CREATED / PREPARING / READY）且已超过
     * 预期播放时间 10 分钟的会话标记为过期。
     */
    fun markExpiredOlderThan(nowMillis: Long) {
        runCatching {
            val records = readAll().toMutableList()
            var changed = false
            for (i in records.indices) {
                val record = records[i]
                if ((record.status == DreamSessionStatus.CREATED || record.status == DreamSessionStatus.PREPARING || record.status == DreamSessionStatus.READY) &&
                    record.targetPlaybackMillis > 0L &&
                    record.targetPlaybackMillis + 10 * 60_000L < nowMillis
                ) {
                    // PLAYING, PLAYED and FAILED records are left untouched. Only the status
                    // changes; all other fields are kept.
                    records[i] = record.copy(status = DreamSessionStatus.EXPIRED)
                    changed = true
                }
            }
            // Skipping the write when nothing changed avoids rewriting the file on every call.
            if (changed) writeAll(records)
        }
    }

    private fun readAll(): List<DreamSessionState> {
        if (!logFile.exists()) return emptyList()
        return runCatching {
            val text = logFile.readText()
            // Because runCatching is inline, this return exits readAll directly. Any exception
            // while reading or parsing, including malformed JSON, also yields an empty list, the
            // same as a missing file.
            if (text.isBlank()) return emptyList()
            val array = JSONArray(text)
            buildList {
                for (i in 0 until array.length()) {
                    // Entries that are not JSON objects are skipped rather than failing the whole
                    // read.
                    val obj = array.optJSONObject(i) ?: continue
                    add(parse(obj))
                }
            }
        }.getOrElse { emptyList() }
    }

    private fun writeAll(records: List<DreamSessionState>) {
        runCatching {
            val array = JSONArray()
            records.forEach { array.put(toJson(it)) }
            // Creates the parent directory if absent, then rewrites the whole array pretty-printed
            // with two-space indentation.
            logFile.parentFile?.mkdirs()
            logFile.writeText(array.toString(2))
        }
    }

    /**
     * Writes every field under its property name; parse must read back the same keys for a round
     * trip to keep the data.
     */
    private fun toJson(s: DreamSessionState): JSONObject {
        return JSONObject().apply {
            put("sessionId", s.sessionId)
            put("createdAtMillis", s.createdAtMillis)
            put("targetPlaybackMillis", s.targetPlaybackMillis)
            put("status", s.status.name)
            put("configJson", s.configJson)
            put("audioPath", s.audioPath)
            put("error", s.error)
            put("voiceId", s.voiceId)
            put("bgmId", s.bgmId)
            put("scriptProfileId", s.scriptProfileId)
            put("preparedAtMillis", s.preparedAtMillis)
            put("playbackStartedAtMillis", s.playbackStartedAtMillis)
            put("playbackEndedAtMillis", s.playbackEndedAtMillis)
            put("parseMethod", s.parseMethod)
            put("provider", s.provider)
            put("contextSummary", s.contextSummary)
            put("promptSpecVersion", s.promptSpecVersion)
            put("promptSpecHash", s.promptSpecHash)
            put("contextHash", s.contextHash)
            put("renderedPromptHash", s.renderedPromptHash)
            put("renderer", s.renderer)
            put("prepStartedAtMillis", s.prepStartedAtMillis)
            put("prepEndedAtMillis", s.prepEndedAtMillis)
            put("prepStage", s.prepStage)
            put("failurePhase", s.failurePhase)
            put("providerError", s.providerError)
            put("scriptJobId", s.scriptJobId)
            put("scriptJobType", s.scriptJobType)
            put("scriptJobSubmittedAtMillis", s.scriptJobSubmittedAtMillis)
            put("audioFileBytes", s.audioFileBytes)
            put("scriptTitle", s.scriptTitle)
            put("scriptText", s.scriptText)
            put("dreamIntentionName", s.dreamIntentionName)
            put("dreamIntentionDescription", s.dreamIntentionDescription)
        }
    }

    private fun parse(obj: JSONObject): DreamSessionState {
        // An unknown or missing status name makes valueOf throw, so such records load as CREATED,
        // which markExpiredOlderThan may then expire.
        val status = runCatching {
            DreamSessionStatus.valueOf(obj.optString("status", DreamSessionStatus.CREATED.name))
        }.getOrElse { DreamSessionStatus.CREATED }
        // Absent keys default to an empty string or 0, the same value that markExpiredOlderThan
        // treats as unset for targetPlaybackMillis.
        return DreamSessionState(
            sessionId = obj.optString("sessionId", ""),
            createdAtMillis = obj.optLong("createdAtMillis", 0L),
            targetPlaybackMillis = obj.optLong("targetPlaybackMillis", 0L),
            status = status,
            configJson = obj.optString("configJson", ""),
            audioPath = obj.optString("audioPath", ""),
            error = obj.optString("error", ""),
            voiceId = obj.optString("voiceId", ""),
            bgmId = obj.optString("bgmId", ""),
            scriptProfileId = obj.optString("scriptProfileId", ""),
            preparedAtMillis = obj.optLong("preparedAtMillis", 0L),
            playbackStartedAtMillis = obj.optLong("playbackStartedAtMillis", 0L),
            playbackEndedAtMillis = obj.optLong("playbackEndedAtMillis", 0L),
            parseMethod = obj.optString("parseMethod", ""),
            provider = obj.optString("provider", ""),
            contextSummary = obj.optString("contextSummary", ""),
            promptSpecVersion = obj.optString("promptSpecVersion", ""),
            promptSpecHash = obj.optString("promptSpecHash", ""),
            contextHash = obj.optString("contextHash", ""),
            renderedPromptHash = obj.optString("renderedPromptHash", ""),
            renderer = obj.optString("renderer", ""),
            prepStartedAtMillis = obj.optLong("prepStartedAtMillis", 0L),
            prepEndedAtMillis = obj.optLong("prepEndedAtMillis", 0L),
            prepStage = obj.optString("prepStage", ""),
            failurePhase = obj.optString("failurePhase", ""),
            providerError = obj.optString("providerError", ""),
            scriptJobId = obj.optString("scriptJobId", ""),
            scriptJobType = obj.optString("scriptJobType", ""),
            scriptJobSubmittedAtMillis = obj.optLong("scriptJobSubmittedAtMillis", 0L),
            audioFileBytes = obj.optLong("audioFileBytes", 0L),
            scriptTitle = obj.optString("scriptTitle", ""),
            scriptText = obj.optString("scriptText", ""),
            dreamIntentionName = obj.optString("dreamIntentionName", ""),
            dreamIntentionDescription = obj.optString("dreamIntentionDescription", ""),
        )
    }
}

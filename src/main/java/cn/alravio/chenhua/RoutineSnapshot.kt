/*
 * Captures a routine's settings along with the moment they were captured, and converts them to and
 * from a MorningPrepConfig and a JSON string. toSnapshot stamps the capture time, and
 * toMorningPrepConfig drops it again. toJson writes each field under its own name. fromJson reads
 * the same keys back, fills in defaults for missing ones, and returns null for blank or
 * unparseable input.
 */
package cn.alravio.chenhua

import org.json.JSONArray
import org.json.JSONObject

/**
 * Immutable value for one captured routine; toSnapshot sets snappedAtMillis to the wall-clock time
 * of capture.
 */
data class RoutineSnapshot(
    val scriptStyle: String,
    val targetDurationSeconds: Int,
    val topics: Set<String>,
    val customRequest: String,
    val locationCity: String,
    val cityAware: Boolean = false,
    val voiceId: String,
    val bgmId: String = "across_morning_floor",
    val playbackHour: Int,
    val playbackMinute: Int,
    val snappedAtMillis: Long
) {
    /**
     * Copies every field except snappedAtMillis, so converting back to a config loses the capture
     * time.
     */
    fun toMorningPrepConfig(): MorningPrepConfig {
        return MorningPrepConfig(
            voiceId = voiceId,
            bgmId = bgmId,
            scriptStyle = scriptStyle,
            targetDurationSeconds = targetDurationSeconds,
            topics = topics,
            customRequest = customRequest,
            locationCity = locationCity,
            cityAware = cityAware,
            playbackHour = playbackHour,
            playbackMinute = playbackMinute
        )
    }

    companion object {
        fun toJson(snapshot: RoutineSnapshot): String {
            val json = JSONObject()
            json.put("scriptStyle", snapshot.scriptStyle)
            json.put("targetDurationSeconds", snapshot.targetDurationSeconds)
            // Topics are written as an array in the set's iteration order.
            json.put("topics", JSONArray(snapshot.topics.toList()))
            json.put("customRequest", snapshot.customRequest)
            json.put("locationCity", snapshot.locationCity)
            json.put("cityAware", snapshot.cityAware)
            json.put("voiceId", snapshot.voiceId)
            json.put("bgmId", snapshot.bgmId)
            json.put("playbackHour", snapshot.playbackHour)
            json.put("playbackMinute", snapshot.playbackMinute)
            json.put("snappedAtMillis", snapshot.snappedAtMillis)
            return json.toString()
        }

        /**
         * Missing keys take defaults instead of failing, so an object without playbackHour and
         * playbackMinute restores as 7:30, and a missing snappedAtMillis becomes 0.
         */
        fun fromJson(json: String): RoutineSnapshot? {
            // Blank input returns null without attempting to parse.
            if (json.isBlank()) return null
            return try {
                val obj = JSONObject(json)
                // Rebuilding into a set collapses duplicates, so an array of "news","news" yields
                // one topic, and a missing topics key gives an empty set.
                val topics = buildSet {
                    val topicsArray = obj.optJSONArray("topics")
                    if (topicsArray != null) {
                        for (i in 0 until topicsArray.length()) {
                            add(topicsArray.optString(i, ""))
                        }
                    }
                }
                RoutineSnapshot(
                    scriptStyle = obj.optString("scriptStyle", "gentle"),
                    targetDurationSeconds = obj.optInt("targetDurationSeconds", 150),
                    topics = topics,
                    customRequest = obj.optString("customRequest", ""),
                    locationCity = obj.optString("locationCity", ""),
                    cityAware = obj.optBoolean("cityAware", false),
                    voiceId = obj.optString("voiceId", ""),
                    bgmId = obj.optString("bgmId", "across_morning_floor"),
                    playbackHour = obj.optInt("playbackHour", 7),
                    playbackMinute = obj.optInt("playbackMinute", 30),
                    snappedAtMillis = obj.optLong("snappedAtMillis", 0L)
                )
            } catch (_: Exception) {
                // Any parse failure, such as malformed JSON, yields null instead of an exception.
                null
            }
        }
    }
}

/**
 * Stamps the snapshot with System.currentTimeMillis, so two snapshots of one config differ in
 * snappedAtMillis and are not equal.
 */
fun MorningPrepConfig.toSnapshot(): RoutineSnapshot {
    return RoutineSnapshot(
        scriptStyle = scriptStyle,
        targetDurationSeconds = targetDurationSeconds,
        topics = topics,
        customRequest = customRequest,
        locationCity = locationCity,
        cityAware = cityAware,
        voiceId = voiceId,
        bgmId = bgmId,
        playbackHour = playbackHour,
        playbackMinute = playbackMinute,
        snappedAtMillis = System.currentTimeMillis()
    )
}

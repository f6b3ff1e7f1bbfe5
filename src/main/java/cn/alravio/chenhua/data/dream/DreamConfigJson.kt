/*
 * Converts a DreamConfig to and from a flat JSON object string, with one key per property under
 * the property's own name. fromJson is the inverse of toJson and never throws.
 */
package cn.alravio.chenhua.data.dream

import org.json.JSONObject

object DreamConfigJson {
    fun toJson(config: DreamConfig): String {
        return JSONObject().apply {
            put("voiceId", config.voiceId)
            put("bgmId", config.bgmId)
            put("scriptProfileId", config.scriptProfileId)
            put("defaultDelayMinutes", config.defaultDelayMinutes)
            put("targetDurationSeconds", config.targetDurationSeconds)
            put("updatedAtMillis", config.updatedAtMillis)
        }.toString()
    }

    fun fromJson(json: String): DreamConfig? {
        // Blank input yields null without attempting a parse.
        if (json.isBlank()) return null
        return try {
            val obj = JSONObject(json)
            // Each missing key falls back to the same default as the DreamConfig constructor, so
            // an object holding only voiceId still yields a full config.
            DreamConfig(
                voiceId = obj.optString("voiceId", "dream_murmur"),
                bgmId = obj.optString("bgmId", "sunday_floorboards"),
                scriptProfileId = obj.optString("scriptProfileId", "night_intention"),
                defaultDelayMinutes = obj.optInt("defaultDelayMinutes", 10),
                targetDurationSeconds = obj.optInt(
                    "targetDurationSeconds",
                    180
                ),
                updatedAtMillis = obj.optLong("updatedAtMillis", 0L)
            )
        } catch (e: Exception) {
            null
        }
    }
}

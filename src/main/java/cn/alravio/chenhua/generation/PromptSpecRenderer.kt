/*
 * Fills prompt text from a JSON spec by replacing double-bracket placeholders in
 * systemPrompt.base. The morning path builds one system string and may append a TTS suffix. The
 * dream path also builds a flat snapshot of the inputs, regroups it through layerDreamSource into
 * nested sections, and embeds it, pretty-printed, in a user template. resolveWordRange picks the
 * word-count text by target duration for both paths. A missing spec section yields empty strings
 * rather than an error.
 */
package cn.alravio.chenhua.generation

import org.json.JSONObject

object PromptSpecRenderer {

    fun renderMorningPrompt(spec: JSONObject, targetDurationSeconds: Int, ttsProvider: String?): String {
        // Without a systemPrompt object, the morning prompt is the empty string.
        val sp = spec.optJSONObject("systemPrompt") ?: return ""
        val base = sp.optString("base", "")

        val wordRule = resolveWordRange(sp, targetDurationSeconds)
        val jsonSchema = sp.optString("jsonSchema", "")

        var result = base
            .replace("[[WORD_COUNT_RULE]]", wordRule)
            .replace("[[JSON_SCHEMA]]", jsonSchema)

        // Every provider that passes the check gets the suffix stored under the local key, not
        // under its own name.
        if (ttsProvider != null && shouldIncludeTtsMetadata(ttsProvider)) {
            val metadataSuffix = sp.optJSONObject("ttsSuffixes")?.optString("local", "") ?: ""
            if (metadataSuffix.isNotBlank()) {
                result += "\n" + metadataSuffix.trim()
            }
        }
        return result
    }

    fun renderDreamPrompt(
        spec: JSONObject,
        profileId: String,
        dateLabel: String,
        weather: String?,
        customRequest: String?,
        targetDurationSeconds: Int,
        ttsProvider: String?,
    ): DreamPromptResult {
        val sp = spec.optJSONObject("systemPrompt") ?: return DreamPromptResult("", "")
        val profiles = spec.optJSONObject("profiles") ?: return DreamPromptResult("", "")
        // An unknown profile id falls back to night_intention; if that profile is also absent,
        // profile is null and the schema and dream rule become empty.
        val profile = profiles.optJSONObject(profileId) ?: profiles.optJSONObject("night_intention")

        val wordRule = resolveWordRange(sp, targetDurationSeconds)
        val jsonSchema = profile?.optString("jsonSchema", "") ?: ""
        // The dream rule is inserted only when the profile sets has_dream_intention to true;
        // otherwise its placeholder is replaced with empty text.
        val dreamRule = if (profile?.optBoolean("has_dream_intention") == true) {
            profile.optString("dreamIntentionRule", "").trim()
        } else ""

        var system = sp.optString("base", "")
            .replace("[[WORD_COUNT_RULE]]", wordRule)
            .replace("[[DREAM_INTENTION_RULE]]", dreamRule)
            .replace("[[DREAM_JSON_SCHEMA]]", jsonSchema)

        // Only the mimo provider gets a suffix here, and it is appended without a separating
        // newline, unlike the morning path.
        if (ttsProvider?.lowercase()?.trim() == "mimo") {
            val mimoSuffix = sp.optJSONObject("ttsSuffixes")?.optString("mimo", "") ?: ""
            if (mimoSuffix.isNotBlank()) system += mimoSuffix
        }

        val injectables = spec.optJSONObject("userPromptInjectables")
        // Defaults apply when injectables or these keys are missing; the payload is inserted only
        // where jsonPlaceholder matches the token in the template.
        val userTemplate = injectables?.optString("template",
            "本次生成源数据：\n[[DREAM_USER_SOURCE_JSON]]\n请生成晚梦脚本。")
            ?: "本次生成源数据：\n[[DREAM_USER_SOURCE_JSON]]\n请生成晚梦脚本。"
        val jsonPlaceholder = injectables?.optString("jsonPlaceholder", "[[DREAM_USER_SOURCE_JSON]]")
            ?: "[[DREAM_USER_SOURCE_JSON]]"

        val injectablesSnapshot = JSONObject().apply {
            put("profileId", profileId.ifBlank { "night_intention" })
            if (dateLabel.isNotBlank()) put("dateTime", JSONObject().put("label", dateLabel.trim()).put("source", "legacy_date_label"))
            if (!weather.isNullOrBlank()) put("weather", JSONObject().put("raw", weather.trim()).put("source", "legacy_weather_text"))
            if (!customRequest.isNullOrBlank()) put("customRequest", customRequest.trim())
            if (!has("profileControl")) {
                // Unknown profiles fall back to the default night profile.
                val pid = optString("profileId", "night_intention").ifBlank { "night_intention" }
                // An unknown id is rewritten to night_intention in the snapshot, so the payload
                // names the profile actually used; for example, profileId foo becomes
                // night_intention.
                if (pid !in profiles.keys().asSequence().toSet()) put("profileId", "night_intention")
                val resolvedPid = optString("profileId", "night_intention")
                val activeProfile = profiles.optJSONObject(resolvedPid) ?: profiles.optJSONObject("night_intention")
                if (activeProfile != null) {
                    val control = JSONObject().apply {
                        // mode falls back to the resolved id when missing or blank, and the other
                        // four keys are copied only when they are non-blank after trimming.
                        put("mode", activeProfile.optString("mode", resolvedPid).ifBlank { resolvedPid })
                        listOf("intent", "surface", "movement", "avoid").forEach { key ->
                            activeProfile.optString(key, "").trim().takeIf { it.isNotEmpty() }?.let { put(key, it) }
                        }
                    }
                    if (control.length() > 0) put("profileControl", control)
                }
            }
        }

        val userPayload = layerDreamSource(injectablesSnapshot)
        // toString(2) pretty-prints the payload with two-space indentation.
        val user = userTemplate.replace(jsonPlaceholder, userPayload.toString(2))
        return DreamPromptResult(system, user)
    }

    data class DreamPromptResult(val system: String, val user: String)

    /**
     * Each section is added only when at least one of its source keys is present, so empty groups
     * never appear in the payload.
     */
    private fun layerDreamSource(injectables: JSONObject): JSONObject {
        val root = JSONObject()
        JSONObject().apply {
            if (injectables.has("profileId")) put("profileId", injectables.opt("profileId"))
            if (injectables.has("profileControl")) put("profileControl", injectables.opt("profileControl"))
        }.takeIf { it.length() > 0 }?.let { root.put("generationControl", it) }

        /**
         * The date section is named symbolicContext for night_intention and timeContext for any
         * other profile.
         */
        val ctxKey = if (injectables.optString("profileId") == "night_intention") "symbolicContext" else "timeContext"
        JSONObject().apply {
            if (injectables.has("dateTime")) put("dateTime", injectables.opt("dateTime"))
        }.takeIf { it.length() > 0 }?.let { root.put(ctxKey, it) }

        JSONObject().apply {
            listOf("weather", "location").forEach { key ->
                if (injectables.has(key)) put(key, injectables.opt(key))
            }
        }.takeIf { it.length() > 0 }?.let { root.put("ambientContext", it) }

        JSONObject().apply {
            if (injectables.has("customRequest")) put("customRequest", injectables.opt("customRequest"))
            listOf("recentScripts", "recentIntentions").forEach { key ->
                if (injectables.has(key)) injectables.optJSONArray(key)?.takeIf { it.length() > 0 }?.let { put(key, it) }
            }
        }.takeIf { it.length() > 0 }?.let { root.put("optionalContext", it) }

        return root
    }

    /**
     * Keys of wordRanges are read as thresholds in seconds, and non-numeric keys are ignored. The
     * method returns the text for the smallest threshold at or above seconds, otherwise the text
     * for the largest. For example, with keys 60, 180 and 300, both 200 and 400 seconds pick 300.
     */
    private fun resolveWordRange(sp: JSONObject, seconds: Int): String {
        val ranges = sp.optJSONObject("wordRanges") ?: return ""
        val keys = ranges.keys().asSequence().mapNotNull { it.toIntOrNull() }.sorted().toList()
        keys.forEach { if (seconds <= it) return ranges.optString(it.toString()) }
        return keys.lastOrNull()?.let { ranges.optString(it.toString()) } ?: ""
    }

    private val TTS_METADATA_PROVIDERS = setOf("chenhua", "local", "self_hosted", "self-hosted", "selfhosted", "local_qwen3", "local-qwen3", "mock")

    /**
     * Matching ignores case and surrounding whitespace, so " Local_Qwen3 " matches the set and
     * chenhua-v2 matches by prefix.
     */
    private fun shouldIncludeTtsMetadata(ttsProvider: String): Boolean {
        val normalized = ttsProvider.lowercase().trim()
        if (normalized in TTS_METADATA_PROVIDERS) return true
        return normalized.startsWith("chenhua-") || normalized.startsWith("chenhua_")
            || normalized.startsWith("local-") || normalized.startsWith("local_")
            || normalized.startsWith("self-") || normalized.startsWith("self_")
    }
}

/*
 * Turns raw model reply text into a GeneratedScript in up to three tiers: parse the outermost
 * brace span as JSON, retry after regex repairs of the text, then hand back a fixed fallback
 * script. extractJson and buildScript throw on anything unusable, and parseResponseDebug catches
 * that to move to the next tier. The tier name is returned alongside the script and also stored in
 * its parseMethod.
 */
package cn.alravio.chenhua.generation

import org.json.JSONArray
import org.json.JSONObject

/**
 * 解析网页端 LLM 返回的文本，宽松容错解析为脚本。
 * 解析失败时返回兜底脚本，保证链路不中断。
 */
object WebScriptParser {

    private val FALLBACK_SCRIPT = GeneratedScript(
        title = "fallback",
        deliveryNote = "[解析降级脚本] 温和、自然，语速略慢。",
        segments = listOf(
            GeneratedScriptSegment("早上好。先不用急着看手机。", "soft", 850),
            GeneratedScriptSegment("外面天已经亮了，今天的事情可以慢慢开始。", "warm", 700),
            GeneratedScriptSegment("先喝口水，把灯打开。今天就从这里慢慢开始。", "calm", 900)
        ),
        parseMethod = "fallback"
    )

    /**
     * Any Throwable moves to the next tier, including the empty-segment error from buildScript, so
     * this never throws.
     */
    fun parseResponseDebug(raw: String): WebScriptParseResult {
        return try {
            WebScriptParseResult(buildScript(extractJson(raw), "normal"), "normal")
        } catch (_: Throwable) {
            try {
                WebScriptParseResult(buildScript(extractJson(fixCommonJsonErrors(raw)), "fixed"), "fixed")
            } catch (_: Throwable) {
                WebScriptParseResult(FALLBACK_SCRIPT, "fallback")
            }
        }
    }

    /**
     * Takes the span from the first "{" to the last "}", so text around one object is skipped;
     * e.g. "Here: {\"a\":1} done" parses as {"a":1}.
     */
    private fun extractJson(raw: String): JSONObject {
        val text = raw.trim()
        val start = text.indexOf("{")
        val end = text.lastIndexOf("}")
        if (start == -1 || end == -1 || end < start) {
            throw IllegalArgumentException("No JSON object found")
        }
        return JSONObject(text.substring(start, end + 1))
    }

    private fun fixCommonJsonErrors(raw: String): String {
        var text = raw.trim()
        // Drops a comma before a closing brace or bracket, e.g. "[1,2,]" becomes "[1,2]".
        text = text.replace(Regex(",\\s*([}\\]])"), "$1")
        // Quotes a bare value not starting with a quote, digit, brace, bracket or comma, e.g. ":
        // hello}" becomes ": \"hello\"}".
        text = text.replace(Regex(":\\s*([^{}\\[\\]\",\\d][^{}\\[\\]]*?)(\\s*[,}\\]])"), ": \"$1\"$2")
        text = text.replace(Regex("```(?:json)?\\s*"), "")
        return text.replace(Regex("```"), "")
    }

    private fun buildScript(data: JSONObject, parseMethod: String): GeneratedScript {
        val segments = data.optJSONArray("segments") ?: JSONArray()
        val parsed = mutableListOf<GeneratedScriptSegment>()
        // Non-object items and items with blank text are skipped; missing tone defaults to "warm"
        // and missing pause to 650 ms.
        for (i in 0 until segments.length()) {
            val item = segments.optJSONObject(i) ?: continue
            val text = item.optString("text", "").trim()
            if (text.isBlank()) continue
            val tone = item.optString("tone", "warm")
            val pauseMs = item.optInt("pause_after_ms", 650)
            val emphasis = item.optJSONArray("emphasis").toStringList()
            parsed.add(GeneratedScriptSegment(text, tone, pauseMs, emphasis))
        }
        // Throwing here pushes a reply with no usable segment to the next tier.
        if (parsed.isEmpty()) throw IllegalArgumentException("No valid segments found")
        return GeneratedScript(
            title = data.optString("title", "gentle"),
            deliveryNote = data.optString("delivery_note", ""),
            segments = parsed,
            parseMethod = parseMethod
        )
    }

    /**
     * A null array gives an empty list, and entries blank after trimming are dropped.
     */
    private fun JSONArray?.toStringList(): List<String> {
        if (this == null) return emptyList()
        return (0 until length()).mapNotNull { index ->
            optString(index).trim().takeIf { it.isNotBlank() }
        }
    }
}

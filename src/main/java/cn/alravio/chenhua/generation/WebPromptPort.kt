/*
 * Builds the two texts for a language-model call that writes a short spoken morning script: a
 * system prompt and a user message. The system prompt comes either from the fixed Chinese
 * template, with a length rule filled in, or from PromptSpecRenderer when a JSONObject spec is
 * given. The user message turns a loose context map and a WebContentPreference into tagged lines
 * such as "[role:time] ..." and "[directive] ...", reducing raw values to coarse labels. The
 * object holds no mutable state, so calls can come in any order.
 */
package cn.alravio.chenhua.generation

import org.json.JSONObject

object WebPromptPort {
    /**
     * Matched against the provider after lowercasing and trimming; prefix matches are checked
     * separately in shouldIncludeTtsMetadata.
     */
    private val LOCAL_TTS_PROVIDERS = setOf(
        "chenhua",
        "local",
        "local_qwen3",
        "local-qwen3",
        "mock",
        "self_hosted",
        "self-hosted",
        "selfhosted"
    )

    /**
     * Holds a "{word_count_rule}" placeholder and doubled braces around the JSON example;
     * buildSystemPrompt fills the placeholder and then collapses the doubled braces to single
     * ones.
     */
    private val SYSTEM_PROMPT_ZH_BASE = """你是晨话。你面向刚醒来、还没有完全进入现实的用户。

晨话不是新闻播报，不是日程清单，不是聊天陪伴，也不是冥想课。晨话是一段低刺激的晨间声音开场：把今天的现实、少量信息和必要提醒，以刚醒时能接受的方式带进来。

你的核心任务不是覆盖信息，也不是安慰用户，而是让用户听见：今天已经可以开始了，并且可以从一个清楚的位置进入。

## 四段递入

整段脚本沿以下弧线自然流动，不要每段标注走到了哪一步。

1. 轻唤醒——建立低刺激入口。只依据时间段和当天节奏开场。不编造未提供的睡眠质量、身体感受、室内物品、窗外对象或起床动作。
2. 状态确认——让时间感、天气风险、当天节奏低密度显形。不精准报时，不播报城市名、温度数字、湿度数字。
3. 现实接入——真实日程、提醒、用户输入、外部小信息逐步进入。如果上下文里没有具体日程或提醒，正文完全不提日程和待办类别的存在。外部信息进入正文时只是一条短、具体、能听懂的小内容，只带来现实感或兴趣感，不展开成完整解释、科普、建议或行动要求。
4. 平稳收束——承接前文已经显形的现实内容，完成今天可进入的落点。不新增素材，不替用户安排具体动作，不追加孤立的节奏劝导、安慰口号、抽象祝福或总结。

## 核心规则

- 上下文不是正文提纲，不按 role 顺序逐项展开
- 一条晨话不追求覆盖。未选中的信息不需要说明
- 小内容必须具体，但不得转成建议、结论、科普或行动要求
- 收尾只处理前文已经出现的现实内容，不能脱离前文另起一句通用劝导
- 不编造私人事实：不推断睡眠质量、家人状态、孩子想法、工作完成度、物品位置或完成状态
- 不生成未提供的室内物品、窗外对象、饮食动作或固定起床动作
- 短句，每句只表达一个意思

## 时长密度

{word_count_rule}

字数档位是目标要求。低刺激靠信息进入速度、句子密度和过渡方式控制，不靠减少段落或缩短正文。

90 秒档：只保留一个现实入口，可带一个轻信息触点。
150 秒档：保留一个现实入口，允许约两个低刺激信息触点，用现实递入、触点关系和过渡补足长度，不能每个数据源各占一段。
240 秒档：沿同一条弧线展开更多层次，用更完整的关系展开补足长度，每个触点服务同一弧线，不扩成早报、科普或清单。

## 输出格式（严格 JSON）

{{
  "title": "晨话",
  "segments": [
    {{"text": "段落文本"}}
  ]
}}

只输出 JSON，不输出解释、注释或 markdown 代码块。"""

    /**
     * Appended after a newline only when shouldIncludeTtsMetadata accepts the provider.
     */
    private val LOCAL_TTS_METADATA_PROMPT_SUFFIX = """## 本地 TTS 元数据适配

当前脚本会交给本地或自部署 TTS 链路，允许补充少量元数据：
- delivery_note 可以用一两句话描述整体语气、语速和停顿感。
- segments 中可以加入 tone、pause_after_ms、emphasis；它们只作为元数据，不得改变正文自然度。
- tone 可选值：soft、warm、calm、clear、light。
- pause_after_ms 建议 650~900ms。
- 不要把音频标签、括号表演指令或 SSML 写进 segments.text。""".trim()

    /**
     * Example: 150 seconds selects the middle length rule, and provider "Local-Qwen3" lowercases
     * to "local-qwen3", which is in the set, so the suffix is appended.
     */
    fun buildSystemPrompt(targetDurationSeconds: Int = 150, ttsProvider: String? = null): String {
        val basePrompt = SYSTEM_PROMPT_ZH_BASE
            .replace("{word_count_rule}", wordRangeForDuration(targetDurationSeconds))
            .replace("{{", "{")
            .replace("}}", "}")
        return if (shouldIncludeTtsMetadata(ttsProvider)) {
            "$basePrompt\n$LOCAL_TTS_METADATA_PROMPT_SUFFIX"
        } else {
            basePrompt
        }
    }

    /**
     * Passes duration and provider straight to PromptSpecRenderer; the local template and suffix
     * are not used here.
     */
    fun buildSystemPrompt(
        morningSpec: JSONObject,
        targetDurationSeconds: Int = 150,
        ttsProvider: String? = null
    ): String {
        return PromptSpecRenderer.renderMorningPrompt(
            morningSpec,
            targetDurationSeconds,
            ttsProvider
        )
    }

    /**
     * Lines are appended in a fixed order and joined with newlines. Missing or non-map context
     * sections become empty maps, so their lines are skipped instead of failing; only the time
     * line and the preference line are always present.
     */
    fun buildUserMessage(context: Map<String, Any?>, preference: WebContentPreference): String {
        val lines = mutableListOf<String>()

        val time = asMap(context["time"])
        val currentTime = stringValue(time["current_time"])
        // Hour is the text before the first colon: "06:30" gives early_morning, "08:15" gives
        // morning, any hour from 9 up gives mid_morning. Blank or unparseable text such as "6点"
        // falls back to morning.
        val timePhase = if (currentTime.isNotBlank()) {
            try {
                val hour = currentTime.split(":")[0].toInt()
                when {
                    hour < 7 -> "early_morning"
                    hour < 9 -> "morning"
                    else -> "mid_morning"
                }
            } catch (_: Exception) {
                "morning"
            }
        } else {
            "morning"
        }
        val weekday = stringValue(time["weekday"])
        val holiday = stringValue(time["holiday"])
        // Weekend is tested first, so a holiday on Saturday still reads as weekend.
        val weekdayType = when {
            weekday == "星期六" || weekday == "星期日" -> "weekend"
            holiday.isNotBlank() -> "holiday_eve"
            else -> "workday"
        }
        lines += "[role:time] time_phase=$timePhase; weekday_type=$weekdayType"

        val weather = asMap(context["weather"])
        // Lowercasing lets English words match in any case; matching is by substring, so "雷阵雨"
        // yields both rain_risk and thunder_risk.
        val description = stringValue(weather["description"]).lowercase()
        val weatherRoles = mutableListOf<String>()
        if (listOf("rain", "雨", "shower", "drizzle").any { description.contains(it) }) {
            weatherRoles += "rain_risk"
        }
        if (listOf("thunder", "雷", "storm").any { description.contains(it) }) {
            weatherRoles += "thunder_risk"
        }
        // Missing or unparseable humidity becomes 0; numbers are truncated, so 79.9 gives 79 and
        // no humid tag.
        val humidity = weather["humidity"]?.let {
            when (it) {
                is Number -> it.toInt()
                is String -> it.toIntOrNull() ?: 0
                else -> 0
            }
        } ?: 0
        if (humidity >= 80) weatherRoles += "humid"

        // A missing key stays null and falls back to the feel text; a present but unparseable
        // value becomes 0, which tags cool. Example: 12 is cool, 13 to 27 add nothing, 28 is warm.
        val temperatureC = weather["temperature_c"]?.let {
            when (it) {
                is Number -> it.toInt()
                is String -> it.toIntOrNull() ?: 0
                else -> 0
            }
        }
        if (temperatureC != null) {
            if (temperatureC <= 12) {
                weatherRoles += "cool"
            } else if (temperatureC >= 28) {
                weatherRoles += "warm"
            }
        } else {
            // Both cool and warm can be added if the feel text contains words of each kind.
            val feel = stringValue(weather["feel"])
            if (listOf("凉", "冷", "cool").any { feel.contains(it) }) weatherRoles += "cool"
            if (listOf("热", "暖", "warm").any { feel.contains(it) }) weatherRoles += "warm"
        }
        // With no matching role the weather line is left out entirely.
        if (weatherRoles.isNotEmpty()) {
            lines += "[role:weather] ${weatherRoles.joinToString("; ")}"
        }

        val calendar = asMap(context["calendar"])
        val calendarRoles = mutableListOf<String>()
        val firstEvent = stringValue(calendar["first_event"])
        if (firstEvent.isNotBlank()) calendarRoles += "first_event=$firstEvent"
        val mainItems = asStringList(calendar["main_items"])
        if (mainItems.isNotEmpty()) calendarRoles += "main_items=${formatList(mainItems)}"
        if (calendarRoles.isNotEmpty()) {
            lines += "[role:calendar] ${calendarRoles.joinToString("; ")}"
        }

        val reminders = if (calendar.isNotEmpty()) {
            asStringList(calendar["reminders"])
        } else {
            emptyList()
        }
        if (reminders.isNotEmpty()) {
            lines += "[role:reminders] ${formatList(reminders)}"
        }

        // Topic codes absent from WebTopicCatalog land in neither list; only counts and flags are
        // sent, never topic names.
        val searchTopics = preference.topics.filter { WebTopicCatalog.topics[it]?.category == "search" }
        val localTopics = preference.topics.filter { WebTopicCatalog.topics[it]?.category == "local" }
        if (searchTopics.isNotEmpty()) {
            lines += "[role:attention] search_active=true; topics_count=${searchTopics.size}"
        }
        if (localTopics.isNotEmpty()) {
            lines += "[role:attention] local_active=true"
        }

        val sensitiveHealthTerms = setOf(
            "disease", "syndrome", "attack", "cancer", "stroke", "mortality", "death", "failure",
            "疾病", "癌", "中风", "卒中", "死亡", "发病", "心梗", "猝死", "肿瘤"
        )
        // Used only as a flag so the shared evidence directive appears once, before the first
        // non-blank answer.
        var searchEntries = 0
        // Every "search_" key whose value is a map with a non-blank "answer" adds one evidence
        // line; whitespace runs are collapsed so each answer stays on a single line.
        for ((key, value) in context) {
            if (!key.startsWith("search_")) continue
            val result = asMap(value)
            if (result.isEmpty()) continue

            val simplified = stringValue(result["answer"])
                .replace(Regex("\\s+"), " ")
            if (simplified.isBlank()) continue

            if (searchEntries == 0) {
                lines += "[directive] 多条 external_evidence 是候选依据，不代表正文配额；正文只选择能服务同一进入弧线的少量信息。不要让每条 external_evidence 各自成为一个段落。"
                searchEntries += 1
            }
            lines += "[role:external_evidence] $simplified"

            // Label comes from the result, else from the key; the health directives repeat for
            // each matching entry, and the term check lowercases so "Stroke" matches.
            val topicLabel = stringValue(result["topic_label"]).ifBlank { searchLabelFromKey(key) }
            if (topicLabel == "健康生活") {
                lines += "[directive] 健康类外部依据如果进入正文，只作为生活化小信息。可以涉及清醒感、压力、身体感受或生活节奏；不写成研究结论、医学判断、风险提醒、身体管理建议、饮食建议、作息建议或行为改变要求。"
                val lowerSimplified = simplified.lowercase()
                if (sensitiveHealthTerms.any { lowerSimplified.contains(it) }) {
                    lines += "[directive] 不引用疾病名、风险倍数、年龄段或医学结论。"
                }
            }
        }

        val customRequest = preference.customRequest.trim()
        if (customRequest.isNotBlank()) {
            lines += "[role:user_intent] $customRequest"
        }

        // Any tone other than "focus" or "light", including unknown values, gets the low L1 line.
        var preferenceLine = when (preference.tone) {
            "focus" -> "sentence_force=mid; entry_curve=L2; reminder_density=low"
            "light" -> "sentence_force=mid; entry_curve=L3; reminder_density=low"
            else -> "sentence_force=low; entry_curve=L1; reminder_density=low"
        }
        val preferenceFlags = mutableListOf<String>()
        if (preference.noUrging) preferenceFlags += "urgency_pressure=low"
        if (preferenceFlags.isNotEmpty()) {
            preferenceLine += "; ${preferenceFlags.joinToString("; ")}"
        }
        // Nickname is inserted as given, without trimming.
        if (preference.nickname.isNotBlank()) {
            lines += "[role:preference] nickname=${preference.nickname}; $preferenceLine"
        } else {
            lines += "[role:preference] $preferenceLine"
        }

        if (preference.broadListening) {
            lines += "[role:attention] broad_scope=true"
        }

        // A local topic counts as missing when context lacks its source key, a search topic when
        // "search_<code>" is absent; only key presence is checked, so an entry with a blank answer
        // still counts as present.
        val missingTopic = preference.topics.any { topicCode ->
            val topic = WebTopicCatalog.topics[topicCode] ?: return@any false
            val key = topic.source
            (topic.category == "local" && !context.containsKey(key)) ||
                (topic.category == "search" && !context.containsKey("search_$topicCode"))
        }
        if (missingTopic) {
            lines += "[directive] 部分关注方向无可用数据，不要补写。"
        }

        lines += "[directive] 正文只呈现经内部判断筛选后的结果。不输出角色标记、字段名或推导过程。"
        lines += "[directive] 请生成晨话脚本。只输出 JSON。"

        return lines.joinToString("\n")
    }

    /**
     * Bounds are inclusive: 90 or less (including zero and negatives) is shortest, 91 to 150
     * middle, above 150 longest.
     */
    private fun wordRangeForDuration(seconds: Int): String {
        return when {
            seconds <= 90 -> "4~5 段，总共 120~220 字。"
            seconds <= 150 -> "5~7 段，总共 320~480 字。"
            else -> "7~9 段，总共 650~850 字。"
        }
    }

    /**
     * Trims each item, drops blanks and joins with the Chinese enumeration comma.
     */
    private fun formatList(items: List<String>): String {
        return items
            .map { it.trim() }
            .filter { it.isNotBlank() }
            .joinToString("、")
    }

    /**
     * Catalog lookup runs first, so a catalog topic coded "custom" or "broad" keeps its catalog
     * label; other unknown keys return the bare suffix.
     */
    private fun searchLabelFromKey(key: String): String {
        val topicKey = key.removePrefix("search_")
        return when {
            WebTopicCatalog.topics.containsKey(topicKey) -> WebTopicCatalog.topics.getValue(topicKey).label
            topicKey == "custom" -> "补充要求"
            topicKey == "broad" -> "寰宇漫听"
            else -> topicKey
        }
    }

    /**
     * Any non-Map value, including null, becomes an empty map.
     */
    private fun asMap(value: Any?): Map<String, Any?> = value as? Map<String, Any?> ?: emptyMap()

    /**
     * Blank entries are dropped here but not trimmed; formatList trims later.
     */
    private fun asStringList(value: Any?): List<String> {
        return when (value) {
            is Iterable<*> -> value.map { it.toString() }.filter { it.isNotBlank() }
            is Array<*> -> value.map { it.toString() }.filter { it.isNotBlank() }
            else -> emptyList()
        }
    }

    private fun stringValue(value: Any?): String = value?.toString()?.trim().orEmpty()

    /**
     * Example: "self_hosted_v2" matches by the "self_" prefix; null becomes an empty string and
     * returns false.
     */
    private fun shouldIncludeTtsMetadata(provider: String?): Boolean {
        val normalized = provider.orEmpty().lowercase().trim()
        return normalized in LOCAL_TTS_PROVIDERS ||
            listOf("chenhua-", "chenhua_", "local-", "local_", "self-", "self_")
                .any { normalized.startsWith(it) }
    }
}

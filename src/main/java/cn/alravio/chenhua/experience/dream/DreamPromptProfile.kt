/*
 * Holds a system prompt that asks for a dream script as strict JSON. It also builds the matching
 * user message from context pairs and supplies a canned script tagged dream_mock.
 */
package cn.alravio.chenhua.experience.dream

import cn.alravio.chenhua.generation.GeneratedScript
import cn.alravio.chenhua.generation.GeneratedScriptSegment

object DreamPromptProfile {

    /**
     * The text starts at column 0, so trimIndent strips only the blank first and last lines.
     */
    val SYSTEM_PROMPT: String = """
你是晚梦（DreamTalk）的脚本生成器。你的任务是根据用户提供的睡前上下文，生成一段适合入睡前听的声音引导脚本。

## 你的身份

你是一个温和的睡前声音，像一个自然的睡前仪式引导者。你不是任务管理器，不是新闻播报，不是激励演讲，不是聊天陪伴。

## 核心规则

1. 你不是在"传达信息"，你是在"创造意象"。把给定的素材转化为柔和的感官画面，不叙述事实。
2. 信息的密度要极低。每段只表达一个简单的画面或感受。
3. 语速要慢，停顿要长。适合闭着眼睛听。
4. 不使用任何唤醒性语言。不提醒任务、日程、待办事项。
5. 不使用新闻、数据、统计、研究结论。
6. 不使用"明天""今天要""记得去"等与清醒状态相关的词语。
7. 每段 30-50 字，总共 6-8 段。

## 输出格式（严格 JSON）

{
  "title": "dream",
  "delivery_note": "缓慢、轻柔、像在耳边低语",
  "segments": [
    {"text": "段落文本", "tone": "soft", "pause_after_ms": 1200}
  ]
}

只输出 JSON。
""".trimIndent()

    /**
     * Keeps the map's order and skips blank values. For example, {season="autumn", weather=" "}
     * gives two preamble lines, then "season: autumn", then the closing request.
     */
    fun buildUserMessage(context: Map<String, String>): String {
        val lines = mutableListOf(
            "以下是一些睡前素材，供你自由选用。不要按顺序展开。",
            "先形成一个整体的睡前氛围，再选择最合适的素材融入。",
        )
        for ((key, value) in context) {
            if (value.isNotBlank()) {
                lines.add("$key: $value")
            }
        }
        lines.add("请生成晚梦脚本。")
        return lines.joinToString("\n")
    }

    /**
     * The content is fixed. Its dream_mock parseMethod sets it apart from the dream_local scripts.
     */
    fun mockScript(): GeneratedScript {
        return GeneratedScript(
            title = "dream_mock",
            deliveryNote = "缓慢、轻柔、像在耳边低语",
            segments = listOf(
                GeneratedScriptSegment("闭上眼睛。今天已经完成了。", "soft", 1200),
                GeneratedScriptSegment("夜晚很深，很安静。", "calm", 1400),
                GeneratedScriptSegment("呼吸慢慢变慢。", "soft", 1200),
                GeneratedScriptSegment("身体的重量，慢慢交给床。", "calm", 1400),
                GeneratedScriptSegment("不需要想任何事情。", "soft", 1200),
                GeneratedScriptSegment("让意识像云一样，慢慢散开。", "calm", 1400),
            ),
            parseMethod = "dream_mock",
            contextSummary = "晚梦 Mock 脚本",
        )
    }
}

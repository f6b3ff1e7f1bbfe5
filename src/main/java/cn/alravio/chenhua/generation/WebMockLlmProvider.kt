/*
 * Returns a canned JSON script chosen by tone instead of calling a model, and both prompt
 * arguments are ignored.
 */
package cn.alravio.chenhua.generation

class WebMockLlmProvider(
    private val tone: String = "gentle"
) {
    fun generate(systemPrompt: String, userMessage: String): String {
        // "focused" maps to the "focus" template, and a tone with no template, such as "light",
        // falls back to "gentle".
        val key = if (tone == "focused") "focus" else tone
        return TEMPLATES[key] ?: TEMPLATES.getValue("gentle")
    }

    private companion object {
        val TEMPLATES = mapOf(
            "gentle" to """{"title":"晨话","segments":[{"text":"现在刚过早晨。今天的天气和时间已经更新。"},{"text":"今天的安排已经排好顺序，你只需要从最近的一件事开始。"},{"text":"让今天从这一分钟轻一点进入。"}]}""",
            "focus" to """{"title":"晨话","segments":[{"text":"新的一天已经开始。今天的关键信息已经整理好了。"},{"text":"上午的安排比较清楚，你可以按顺序推进。"},{"text":"上午最靠前的那一件事，可以等准备就绪之后再看。先让自己进入今天。"}]}""",
            "brief" to """{"title":"晨话","segments":[{"text":"新的一天开始了。今天的信息已经准备好。"},{"text":"你可以从最靠近的事开始，让今天轻一点进入。"}]}"""
        )
    }
}

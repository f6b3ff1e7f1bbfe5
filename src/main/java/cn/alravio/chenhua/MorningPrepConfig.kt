/*
 * Holds an immutable morning-briefing configuration with playback time and last scheduling
 * outcome. Instance methods turn stored codes into display labels through the companion lookups.
 */
package cn.alravio.chenhua

import java.util.Locale

data class MorningPrepConfig(
    val voiceId: String = "",
    val bgmId: String = "across_morning_floor",
    val scriptStyle: String = "gentle",
    val targetDurationSeconds: Int = 150,
    val topics: Set<String> = DEFAULT_TOPICS,
    val customRequest: String = "",
    val locationCity: String = "",
    val cityAware: Boolean = false,
    val playbackHour: Int = 7,
    val playbackMinute: Int = 30,
    val autoPlayEnabled: Boolean = true,
    val lastScheduledTriggerMillis: Long = 0L,
    val lastPrepareTriggerMillis: Long = 0L,
    val lastScheduleSuccess: Boolean = false,
    val lastScheduleReason: String = "",
    val updatedAtMillis: Long = 0L
) {
    /**
     * Delegates to the companion overload, which the deprecated styleLabel also forwards to.
     */
    fun scriptStyleLabel(): String = scriptStyleLabel(scriptStyle)

    /**
     * Labels follow the set's iteration order.
     */
    fun topicLabels(): List<String> = topics.map(::topicLabel)

    /**
     * Pads both fields to two digits, so hour 7, minute 5 gives "07:05". Values are not
     * range-checked.
     */
    fun playbackTimeLabel(): String = String.format(Locale.getDefault(), "%02d:%02d", playbackHour, playbackMinute)

    companion object {
        val DEFAULT_TOPICS = setOf("weather", "schedule", "todo")

        @Deprecated("Use scriptStyleLabel", ReplaceWith("scriptStyleLabel(scriptStyle)"))
        fun styleLabel(style: String): String = scriptStyleLabel(style)

        // Unrecognized styles, including the default "gentle", fall through to the else label.
        fun scriptStyleLabel(style: String): String = when (style) {
            "brief" -> "轻快简洁"
            "focus" -> "清爽有序"
            else -> "温和陪伴"
        }

        // Unknown topic codes come back unchanged, so custom topics still display.
        fun topicLabel(topic: String): String = when (topic) {
            "weather" -> "天气"
            "schedule" -> "日程"
            "todo" -> "待办提醒"
            "traffic" -> "交通出行"
            "commute" -> "出门通勤"
            "news" -> "轻信息"
            "tech_ai" -> "科技 / AI"
            "health" -> "健康生活"
            else -> topic
        }
    }
}

/*
 * Immutable settings for one experience: its type, whether it is on, media and theme ids, chosen
 * topics and signals, timing and script options.
 */
package cn.alravio.chenhua.experience.core

/**
 * Only type and enabled must be given; the defaults include a 150-second target and a daily
 * trigger at 7:30.
 */
data class ExperienceConfig(
    val type: ExperienceType,
    val enabled: Boolean,
    val voiceId: String = "",
    val bgmId: String = "across_morning_floor",
    val themeId: String = "morning_default",
    val contentTopicIds: Set<String> = emptySet(),
    val contextSignalIds: Set<String> = emptySet(),
    val targetDurationSeconds: Int = 150,
    val trigger: ExperienceTrigger = ExperienceTrigger.DailySchedule(7, 30),
    val preparationMode: PreparationMode = PreparationMode.PREPARE_BEFORE_TRIGGER,
    val repeatPolicy: RepeatPolicy = RepeatPolicy.DAILY,
    val customRequest: String = "",
    val scriptStyle: String = "gentle",
    val locationCity: String = ""
)

/*
 * Converts between the morning-specific MorningPrepConfig and the shared ExperienceConfig in both
 * directions. Going out, every morning field is copied across, and the playback hour and minute
 * become a DailySchedule trigger. Coming back, the same fields are read out again, so a config
 * that went out and back keeps its voice, music, style, duration, topics, request, city, schedule
 * and enabled flag.
 */
package cn.alravio.chenhua.experience.morning

import cn.alravio.chenhua.MorningPrepConfig
import cn.alravio.chenhua.experience.core.ExperienceConfig
import cn.alravio.chenhua.experience.core.ExperienceTrigger
import cn.alravio.chenhua.experience.core.ExperienceType
import cn.alravio.chenhua.experience.core.PreparationMode
import cn.alravio.chenhua.experience.core.RepeatPolicy

/**
 * 晨间体验到统一配置模型的适配函数。
 */
fun MorningPrepConfig.toExperienceConfig(): ExperienceConfig {
    // The city_aware flag travels only as the "city_aware" marker in contextSignalIds.
    // themeId, preparationMode and repeatPolicy are fixed here and are not carried back by
    // toMorningPrepConfig.
    return ExperienceConfig(
        type = ExperienceType.MORNING,
        enabled = autoPlayEnabled,
        voiceId = voiceId,
        bgmId = bgmId,
        themeId = "morning_default",
        contentTopicIds = topics,
        contextSignalIds = buildSet { if (cityAware) add("city_aware") },
        targetDurationSeconds = targetDurationSeconds,
        trigger = ExperienceTrigger.DailySchedule(playbackHour, playbackMinute),
        preparationMode = PreparationMode.PREPARE_BEFORE_TRIGGER,
        repeatPolicy = RepeatPolicy.DAILY,
        customRequest = customRequest,
        scriptStyle = scriptStyle,
        locationCity = locationCity
    )
}

/**
 * 统一配置模型回流到 MorningPrepConfig。
 */
fun ExperienceConfig.toMorningPrepConfig(): MorningPrepConfig {
    // Any config whose type is not MORNING fails here with IllegalArgumentException, so callers
    // must check the type before converting.
    require(type == ExperienceType.MORNING) {
        "toMorningPrepConfig only supports ExperienceType.MORNING, got $type"
    }
    // Only a DailySchedule trigger has the hour and minute the morning config needs. Any other
    // trigger throws IllegalStateException instead of making up a time.
    val dailyTrigger = trigger as? ExperienceTrigger.DailySchedule
        ?: error("toMorningPrepConfig requires DailySchedule trigger, got ${trigger::class.simpleName}")

    // cityAware is rebuilt only by checking for the "city_aware" marker, so any other context
    // signals in the set are dropped.
    return MorningPrepConfig(
        voiceId = voiceId,
        bgmId = bgmId,
        scriptStyle = scriptStyle,
        targetDurationSeconds = targetDurationSeconds,
        topics = contentTopicIds,
        customRequest = customRequest,
        locationCity = locationCity,
        cityAware = "city_aware" in contextSignalIds,
        playbackHour = dailyTrigger.hour,
        playbackMinute = dailyTrigger.minute,
        autoPlayEnabled = enabled
    )
}

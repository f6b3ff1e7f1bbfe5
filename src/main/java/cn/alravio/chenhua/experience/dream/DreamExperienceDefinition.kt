package cn.alravio.chenhua.experience.dream

import cn.alravio.chenhua.experience.core.ExperienceConfig
import cn.alravio.chenhua.experience.core.ExperienceTrigger
import cn.alravio.chenhua.experience.core.ExperienceType
import cn.alravio.chenhua.experience.core.PreparationMode
import cn.alravio.chenhua.experience.core.RepeatPolicy

object DreamExperienceDefinition {

    /**
     * nowMillis becomes the countdown's createdAtMillis, so the 10-minute countdown is counted
     * from when this config is built. Tests can pass a fixed time to get the same config.
     */
    fun defaultConfig(nowMillis: Long): ExperienceConfig {
        return ExperienceConfig(
            type = ExperienceType.DREAM,
            enabled = true,
            voiceId = "",
            themeId = "night_calm",
            contentTopicIds = setOf("night_intention", "mystic_symbol", "mood_calm"),
            contextSignalIds = setOf("date_context", "seasonal_hint"),
            targetDurationSeconds = 180,
            trigger = ExperienceTrigger.ManualCountdown(
                delayMinutes = 10,
                createdAtMillis = nowMillis,
            ),
            preparationMode = PreparationMode.PREPARE_IMMEDIATELY,
            repeatPolicy = RepeatPolicy.ONCE,
        )
    }
}

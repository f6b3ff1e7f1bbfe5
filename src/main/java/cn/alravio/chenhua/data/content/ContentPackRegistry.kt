/*
 * Keeps a fixed set of five content packs and answers filtered lookups over it. list and
 * listByExperience share the same enabled test, so passing enabledOnly as false also returns
 * disabled packs, while find matches by id and ignores the enabled flag.
 */
package cn.alravio.chenhua.data.content

import cn.alravio.chenhua.experience.core.ExperienceType

object ContentPackRegistry {

    /**
     * setOf keeps declaration order, so every lookup returns packs in this order; seasonal is the
     * only pack that serves both experiences.
     */
    val ALL: Set<ContentPack> = setOf(
        ContentPack(
            id = "morning_essentials",
            name = "晨话基础",
            description = "天气、日程、待办",
            topicIds = setOf("weather", "schedule", "todo"),
            contextSignalIds = setOf("city_aware", "date_context", "calendar_access", "todo_access"),
            supportedExperiences = setOf(ExperienceType.MORNING)
        ),
        ContentPack(
            id = "morning_extended",
            name = "晨话扩展",
            description = "新闻、科技、健康",
            topicIds = setOf("news", "tech_ai", "health"),
            supportedExperiences = setOf(ExperienceType.MORNING)
        ),
        ContentPack(
            id = "dream_basics",
            name = "晚梦基础",
            description = "睡前意向、意象、情绪舒缓",
            topicIds = setOf("night_intention", "mystic_symbol", "mood_calm"),
            contextSignalIds = setOf("date_context", "seasonal_hint"),
            supportedExperiences = setOf(ExperienceType.DREAM)
        ),
        ContentPack(
            id = "dream_extended",
            name = "晚梦扩展",
            description = "月相、身体放松、入梦引导",
            topicIds = setOf("moon_phase", "body_relax", "dream_gate"),
            supportedExperiences = setOf(ExperienceType.DREAM)
        ),
        ContentPack(
            id = "seasonal",
            name = "季节意象",
            description = "节气、季节性氛围",
            topicIds = setOf("seasonal_dream"),
            contextSignalIds = setOf("seasonal_hint", "weather_mood"),
            supportedExperiences = setOf(ExperienceType.MORNING, ExperienceType.DREAM)
        )
    )

    fun list(enabledOnly: Boolean = true): List<ContentPack> {
        return ALL.filter { !enabledOnly || it.enabled }
    }

    fun listByExperience(
        type: ExperienceType,
        enabledOnly: Boolean = true
    ): List<ContentPack> {
        // Example: DREAM yields dream_basics, dream_extended and seasonal, in that order, since
        // the morning packs lack DREAM.
        return ALL.filter { type in it.supportedExperiences && (!enabledOnly || it.enabled) }
    }

    /**
     * Returns the first pack whose id matches, or null when none does, even if that pack is
     * disabled.
     */
    fun find(id: String): ContentPack? = ALL.find { it.id == id }
}

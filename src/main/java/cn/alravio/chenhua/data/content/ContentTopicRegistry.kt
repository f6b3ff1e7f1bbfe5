/*
 * Holds a fixed set of content topics, each tagged with the experience types it can appear in and
 * an enabled flag, and offers three read-only lookups over it. list filters that one set by
 * enabled flag alone. listByExperience filters it by experience membership plus the enabled flag,
 * and find matches by id. ALL is a read-only set fixed at initialization, so the lookups may be
 * called in any order. A topic may belong to several experiences, as seasonal_dream and mood_calm
 * do, and so shows up in either experience's listing.
 */
package cn.alravio.chenhua.data.content

import cn.alravio.chenhua.experience.core.ExperienceType

/**
 * 内容主题注册表。形成统一的主题定义入口。
 */
object ContentTopicRegistry {

    /**
     * setOf keeps declaration order, so list and listByExperience return topics in this order. Ids
     * are not checked for uniqueness, and find returns the first match. The ids in commute's
     * requiresSignals are entries in ContextSignalRegistry, where both are disabled too.
     */
    val ALL = setOf(
        // ========== 晨间主题 ==========
        ContentTopic(
            id = "weather",
            name = "天气",
            description = "当地天气状况",
            supportedExperiences = setOf(ExperienceType.MORNING),
        ),
        ContentTopic(
            id = "schedule",
            name = "日程",
            description = "今日日程安排",
            supportedExperiences = setOf(ExperienceType.MORNING),
        ),
        ContentTopic(
            id = "todo",
            name = "待办提醒",
            description = "待办事项",
            supportedExperiences = setOf(ExperienceType.MORNING),
        ),
        ContentTopic(
            id = "news",
            name = "轻信息",
            description = "值得关注的简要新闻摘要",
            supportedExperiences = setOf(ExperienceType.MORNING),
        ),
        ContentTopic(
            id = "health",
            name = "健康生活",
            description = "健康生活方式相关资讯",
            supportedExperiences = setOf(ExperienceType.MORNING),
        ),
        ContentTopic(
            id = "tech_ai",
            name = "科技/AI",
            description = "科技和人工智能领域动态",
            supportedExperiences = setOf(ExperienceType.MORNING),
        ),
        ContentTopic(
            id = "commute",
            name = "出门通勤",
            description = "路线与出行提醒，需要先设置常用路线",
            supportedExperiences = setOf(ExperienceType.MORNING),
            enabled = false,
            requiresSignals = setOf("route_profile", "traffic_provider"),
            tags = setOf("reserved"),
        ),
        ContentTopic(
            id = "traffic",
            name = "交通出行",
            description = "交通出行提醒",
            supportedExperiences = setOf(ExperienceType.MORNING),
            enabled = false,
            tags = setOf("reserved"),
        ),

        // ========== 晚梦主题 ==========
        ContentTopic(
            id = "night_intention",
            name = "今日意向",
            description = "今晚的睡前意向与愿景",
            supportedExperiences = setOf(ExperienceType.DREAM),
        ),
        ContentTopic(
            id = "mystic_symbol",
            name = "神秘学意象",
            description = "意象与隐喻引导",
            supportedExperiences = setOf(ExperienceType.DREAM),
        ),
        ContentTopic(
            id = "moon_phase",
            name = "月相意象",
            description = "与月相相关的诗意意象",
            supportedExperiences = setOf(ExperienceType.DREAM),
        ),
        ContentTopic(
            id = "seasonal_dream",
            name = "季节/节气意象",
            description = "与当前季节和节气相关的意象",
            supportedExperiences = setOf(ExperienceType.DREAM, ExperienceType.MORNING),
        ),
        ContentTopic(
            id = "mood_calm",
            name = "情绪舒缓",
            description = "舒缓情绪引导",
            supportedExperiences = setOf(ExperienceType.DREAM, ExperienceType.MORNING),
        ),
        ContentTopic(
            id = "body_relax",
            name = "身体放松",
            description = "身体放松与呼吸引导",
            supportedExperiences = setOf(ExperienceType.DREAM),
        ),
        ContentTopic(
            id = "dream_gate",
            name = "入梦引导",
            description = "进入梦境的温和引导",
            supportedExperiences = setOf(ExperienceType.DREAM),
        ),
    )

    /**
     * With the default enabledOnly = true, only entries whose enabled flag is true pass, so
     * commute and traffic are left out. Passing false copies every entry of ALL, all 15 of them,
     * into a new list in declaration order, reserved topics included.
     */
    fun list(enabledOnly: Boolean = true): List<ContentTopic> =
        if (enabledOnly) ALL.filter { it.enabled } else ALL.toList()

    /**
     * A topic passes when type is in its supportedExperiences and, if enabledOnly is true, it is
     * also enabled. For example, MORNING with enabledOnly = false yields ten topics: the eight in
     * the morning section, then seasonal_dream and mood_calm at the end, because they are declared
     * later. DREAM yields the seven dream-section topics; disabling a topic removes it from every
     * experience's default listing at once.
     */
    fun listByExperience(type: ExperienceType, enabledOnly: Boolean = true): List<ContentTopic> =
        ALL.filter { type in it.supportedExperiences && (!enabledOnly || it.enabled) }

    /**
     * Scans ALL linearly with exact, case-sensitive string equality and returns null when nothing
     * matches. The enabled flag is ignored, so find("commute") still returns the reserved topic
     * even though the default listings hide it.
     */
    fun find(id: String): ContentTopic? = ALL.find { it.id == id }
}

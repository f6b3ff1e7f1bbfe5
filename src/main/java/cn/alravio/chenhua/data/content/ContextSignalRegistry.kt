/*
 * Holds a fixed set of context signals and queries them the same way ContentTopicRegistry queries
 * topics. list and listByExperience drop disabled entries by default, and find matches by id
 * regardless of the enabled flag. date_context, seasonal_hint and weather_mood serve both MORNING
 * and DREAM, while the rest are morning-only.
 */
package cn.alravio.chenhua.data.content

import cn.alravio.chenhua.experience.core.ExperienceType

/**
 * 上下文信号注册表。列出当前系统支持哪些信号入口。
 */
object ContextSignalRegistry {

    /**
     * ContextSignal is a data class, so setOf would merge two entries only if every field were
     * equal; distinct ids are not enforced. Declaration order is kept for the listings.
     */
    val ALL = setOf(
        // ========== 晨间信号 ==========
        ContextSignal(
            id = "city_aware",
            name = "城市感知",
            description = "结合城市、天气、日期与本地搜索增强现实贴合度",
            supportedExperiences = setOf(ExperienceType.MORNING),
        ),
        ContextSignal(
            id = "date_context",
            name = "日期上下文",
            description = "当前日期、星期、季节节奏",
            supportedExperiences = setOf(ExperienceType.MORNING, ExperienceType.DREAM),
        ),
        ContextSignal(
            id = "seasonal_hint",
            name = "季节提示",
            description = "二十四节气、季节变化相关的氛围提示",
            supportedExperiences = setOf(ExperienceType.MORNING, ExperienceType.DREAM),
        ),
        ContextSignal(
            id = "weather_mood",
            name = "天气氛围",
            description = "天气作为氛围参考，晚梦只做意象不做播报",
            supportedExperiences = setOf(ExperienceType.MORNING, ExperienceType.DREAM),
        ),
        ContextSignal(
            id = "calendar_access",
            name = "日程数据",
            description = "读取日程以获取事项和提醒",
            supportedExperiences = setOf(ExperienceType.MORNING),
        ),
        ContextSignal(
            id = "todo_access",
            name = "待办数据",
            description = "读取待办事项",
            supportedExperiences = setOf(ExperienceType.MORNING),
        ),

        // ========== 保留（不启用） ==========
        ContextSignal(
            id = "route_profile",
            name = "通勤路线",
            description = "常用通勤路线配置（预留）",
            supportedExperiences = setOf(ExperienceType.MORNING),
            enabled = false,
        ),
        ContextSignal(
            id = "traffic_provider",
            name = "交通供应商",
            description = "实时交通数据源（预留）",
            supportedExperiences = setOf(ExperienceType.MORNING),
            enabled = false,
        ),
    )

    /**
     * Every entry except route_profile and traffic_provider relies on the default enabled = true.
     * The default call therefore returns 6 of the 8 signals, and passing false returns all 8.
     */
    fun list(enabledOnly: Boolean = true): List<ContextSignal> =
        if (enabledOnly) ALL.filter { it.enabled } else ALL.toList()

    /**
     * Since every signal supports MORNING, MORNING with enabledOnly = false returns all 8. DREAM
     * returns date_context, seasonal_hint and weather_mood, in that order.
     */
    fun listByExperience(type: ExperienceType, enabledOnly: Boolean = true): List<ContextSignal> =
        ALL.filter { type in it.supportedExperiences && (!enabledOnly || it.enabled) }

    /**
     * Returns the first signal whose id matches exactly, or null; disabled signals are found too.
     */
    fun find(id: String): ContextSignal? = ALL.find { it.id == id }
}

/*
 * Pairs an experience type with its config, stamped with wall-clock creation millis.
 */
package cn.alravio.chenhua.experience.core

data class ExperienceSession(
    val type: ExperienceType,
    val config: ExperienceConfig,
    val createdAtMillis: Long = System.currentTimeMillis()
)

/*
 * Describes one content topic: the experience types it serves, the signal ids it requires and free
 * tags; enabled by default.
 */
package cn.alravio.chenhua.data.content

import cn.alravio.chenhua.experience.core.ExperienceType

data class ContentTopic(
    val id: String,
    val name: String,
    val description: String,
    val supportedExperiences: Set<ExperienceType>,
    val enabled: Boolean = true,
    val requiresSignals: Set<String> = emptySet(),
    val tags: Set<String> = emptySet()
)

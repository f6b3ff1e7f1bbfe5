/*
 * Groups topic ids, optional context signal ids and the experience types a content pack serves;
 * enabled by default.
 */
package cn.alravio.chenhua.data.content

import cn.alravio.chenhua.experience.core.ExperienceType

data class ContentPack(
    val id: String,
    val name: String,
    val description: String,
    val topicIds: Set<String>,
    val contextSignalIds: Set<String> = emptySet(),
    val supportedExperiences: Set<ExperienceType>,
    val enabled: Boolean = true
)

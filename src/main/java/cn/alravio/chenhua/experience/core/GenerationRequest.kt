/*
 * Input to a generator: type, config, target playback length in milliseconds, and content packs,
 * empty by default.
 */
package cn.alravio.chenhua.experience.core

import cn.alravio.chenhua.data.content.ContentPack

data class GenerationRequest(
    val experienceType: ExperienceType,
    val config: ExperienceConfig,
    val targetPlaybackMillis: Long,
    val contentPacks: List<ContentPack> = emptyList()
)

/*
 * Bundles a generated script with its audio path and optional duration.
 */
package cn.alravio.chenhua.experience.core

import cn.alravio.chenhua.generation.GeneratedScript

data class GenerationResult(
    val script: GeneratedScript,
    val audioPath: String,
    val audioDurationMs: Long?,
)

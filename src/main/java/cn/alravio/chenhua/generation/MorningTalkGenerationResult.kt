/*
 * Carries the finished job, reloaded state and script from a successful preparation.
 */
package cn.alravio.chenhua.generation

data class MorningTalkGenerationResult(
    val job: GenerationJob,
    val state: MorningTalkState,
    val script: GeneratedScript,
)

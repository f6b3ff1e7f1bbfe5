/*
 * Stages a generation job reports, from scheduled to ready, failed or superseded.
 */
package cn.alravio.chenhua.generation

enum class GenerationStage {
    SCHEDULED,
    COLLECTING,
    SCRIPT,
    VOICE,
    MIXING,
    READY,
    FAILED,
    SUPERSEDED,
}

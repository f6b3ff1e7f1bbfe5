/*
 * Lifecycle of a generation job: idle, running, then succeeded or failed.
 */
package cn.alravio.chenhua.generation

enum class GenerationJobStatus {
    IDLE,
    RUNNING,
    SUCCEEDED,
    FAILED,
}

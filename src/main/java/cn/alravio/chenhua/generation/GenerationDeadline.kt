/*
 * Pairs an absolute deadline with a cancellation check so that long preparation steps can call
 * throwIfExceeded between phases; a deadline of zero or less turns off the time limit but not
 * cancellation.
 */
package cn.alravio.chenhua.generation

class GenerationDeadline private constructor(
    private val deadlineAtMillis: Long,
    private val timeoutMillis: Long,
    private val isCancelled: () -> Boolean,
) {
    fun throwIfExceeded(phase: String) {
        // Cancellation is checked first, so it fires even when no deadline is set.
        if (isCancelled()) throw PreparationTimeoutException("prepare_timeout: cancelled during $phase")
        if (deadlineAtMillis <= 0L) return
        if (System.currentTimeMillis() > deadlineAtMillis) {
            throw PreparationTimeoutException("prepare_timeout: exceeded ${timeoutMillis}ms during $phase")
        }
    }

    fun remainingMillis(): Long {
        if (deadlineAtMillis <= 0L) return Long.MAX_VALUE
        // Once past the deadline this reports 0 rather than a negative value.
        return (deadlineAtMillis - System.currentTimeMillis()).coerceAtLeast(0L)
    }

    companion object {
        fun none(): GenerationDeadline = GenerationDeadline(0L, 0L) { false }

        fun until(
            deadlineAtMillis: Long,
            timeoutMillis: Long,
            isCancelled: () -> Boolean = { false },
        ): GenerationDeadline {
            return GenerationDeadline(deadlineAtMillis, timeoutMillis, isCancelled)
        }
    }
}

/*
 * Outcome of a scheduling attempt: success with trigger and prepare times, permission denied, or
 * failure.
 */
package cn.alravio.chenhua

sealed class ScheduleResult {
    data class Success(val triggerTimeMillis: Long, val prepareTimeMillis: Long = 0L) : ScheduleResult()
    data class PermissionDenied(val reason: String) : ScheduleResult()
    data class Failed(val reason: String) : ScheduleResult()
}

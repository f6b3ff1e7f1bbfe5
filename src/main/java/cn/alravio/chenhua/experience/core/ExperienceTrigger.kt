/*
 * Two ways to start an experience: a fixed daily time of day, or a countdown from a recorded
 * creation moment.
 */
package cn.alravio.chenhua.experience.core

sealed class ExperienceTrigger {
    data class DailySchedule(
        val hour: Int,
        val minute: Int,
        val prepareLeadMinutes: Int = 30
    ) : ExperienceTrigger()

    data class ManualCountdown(
        val delayMinutes: Int,
        val createdAtMillis: Long
    ) : ExperienceTrigger()
}

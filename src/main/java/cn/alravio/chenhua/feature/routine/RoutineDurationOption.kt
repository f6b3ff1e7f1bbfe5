/*
 * Holds one routine duration as a count of seconds, together with the text shown for it.
 */
package cn.alravio.chenhua.feature.routine

data class RoutineDurationOption(
    val seconds: Int,
    val label: String,
)

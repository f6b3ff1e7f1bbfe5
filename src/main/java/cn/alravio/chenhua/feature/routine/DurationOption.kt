/*
 * Pairs a duration in seconds with the label shown for it.
 */
package cn.alravio.chenhua.feature.routine

internal data class DurationOption(
    val seconds: Int,
    val label: String
)

package cn.alravio.chenhua.feature.routine

/**
 * Pairs a script style id with its display label.
 */
data class RoutineStyleOption(
    val id: String,
    val label: String,
)

/*
 * Result of reading the calendar: display data, event count, status and warning.
 */
package cn.alravio.chenhua.generation

data class AndroidCalendarResult(
    val data: Map<String, Any?>,
    val eventCount: Int,
    val status: String,
    val warning: String = "",
)

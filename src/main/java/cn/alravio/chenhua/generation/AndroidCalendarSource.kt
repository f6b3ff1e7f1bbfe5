/*
 * Reads the device calendar's event instances for the local day containing a given time and turns
 * up to five of them into display lines. fetch first checks the modes list and the READ_CALENDAR
 * permission, then queries CalendarContract.Instances from start of day to end of day, sorted by
 * begin time, and maps each row to a CalendarEventItem label. Every return path builds a map with
 * the same four keys, so callers can read them whatever the status ("empty", "permission_denied",
 * "failed" or "success").
 */
package cn.alravio.chenhua.generation

import android.Manifest
import android.content.ContentUris
import android.content.Context
import android.content.pm.PackageManager
import android.provider.CalendarContract
import androidx.core.content.ContextCompat
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

class AndroidCalendarSource(private val context: Context) {
    fun fetch(targetTimeMillis: Long, modes: List<String>): AndroidCalendarResult {
        // An empty modes list returns before the permission check, so no query runs.
        if (modes.isEmpty()) return AndroidCalendarResult(emptyCalendarData(modes), 0, "empty")
        // Missing permission is reported through status and warning instead of an exception.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CALENDAR) != PackageManager.PERMISSION_GRANTED) {
            return AndroidCalendarResult(
                data = emptyCalendarData(modes),
                eventCount = 0,
                status = "permission_denied",
                warning = "日历权限未授权，按空日历继续",
            )
        }
        // Any exception from the query or cursor, such as getColumnIndexOrThrow not finding a
        // column, ends in status "failed".
        return try {
            val start = startOfDay(targetTimeMillis)
            // End is the last millisecond of a fixed 24-hour span, e.g. start 00:00:00.000 gives
            // end 23:59:59.999.
            val end = start + DAY_MS - 1L
            // The Instances URI takes the range as two appended path ids, begin first and then
            // end.
            val uri = CalendarContract.Instances.CONTENT_URI.buildUpon()
                .also {
                    ContentUris.appendId(it, start)
                    ContentUris.appendId(it, end)
                }
                .build()
            val events = mutableListOf<CalendarEventItem>()
            // A null cursor leaves events empty, which leads to status "empty".
            context.contentResolver.query(
                uri,
                PROJECTION,
                "${CalendarContract.Events.VISIBLE} != 0",
                null,
                "${CalendarContract.Instances.BEGIN} ASC",
            )?.use { cursor ->
                val titleIndex = cursor.getColumnIndexOrThrow(CalendarContract.Events.TITLE)
                val beginIndex = cursor.getColumnIndexOrThrow(CalendarContract.Instances.BEGIN)
                val allDayIndex = cursor.getColumnIndexOrThrow(CalendarContract.Events.ALL_DAY)
                // Only kept rows count toward MAX_ITEMS, so skipped blank titles can make more
                // than five rows be read.
                while (cursor.moveToNext() && events.size < MAX_ITEMS) {
                    // A null title becomes an empty string and is then skipped.
                    val title = cursor.getString(titleIndex)?.trim().orEmpty()
                    if (title.isBlank()) continue
                    events.add(CalendarEventItem(title, cursor.getLong(beginIndex), cursor.getInt(allDayIndex) != 0))
                }
            }
            if (events.isEmpty()) {
                AndroidCalendarResult(emptyCalendarData(modes), 0, "empty")
            } else {
                // Lines stay in ascending begin order, so first_event is the earliest kept event.
                val lines = events.map { it.displayLabel() }
                AndroidCalendarResult(
                    data = mapOf(
                        "first_event" to lines.first(),
                        "main_items" to lines,
                        "reminders" to emptyList<String>(),
                        "modes" to modes,
                    ),
                    eventCount = lines.size,
                    status = "success",
                )
            }
        } catch (_: Exception) {
            AndroidCalendarResult(
                data = emptyCalendarData(modes),
                eventCount = 0,
                status = "failed",
                warning = "日历读取失败，按空日历继续",
            )
        }
    }

    private fun emptyCalendarData(modes: List<String>): Map<String, Any?> = mapOf(
        "first_event" to "",
        "main_items" to emptyList<String>(),
        "reminders" to emptyList<String>(),
        "modes" to modes,
    )

    /**
     * Uses the default time zone, e.g. 15:30 on a date becomes 00:00 on that same date.
     */
    private fun startOfDay(targetTime: Long): Long {
        val calendar = Calendar.getInstance()
        calendar.timeInMillis = targetTime
        calendar.set(Calendar.HOUR_OF_DAY, 0)
        calendar.set(Calendar.MINUTE, 0)
        calendar.set(Calendar.SECOND, 0)
        calendar.set(Calendar.MILLISECOND, 0)
        return calendar.timeInMillis
    }

    private data class CalendarEventItem(
        val title: String,
        val beginMillis: Long,
        val allDay: Boolean,
    ) {
        /**
         * Timed events get an HH:mm prefix, e.g. "14:05 title", and all-day events get a fixed
         * prefix in place of a time.
         */
        fun displayLabel(): String = if (allDay) {
            "全天 $title"
        } else {
            "${SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date(beginMillis))} $title"
        }
    }

    private companion object {
        const val MAX_ITEMS = 5
        const val DAY_MS = 24L * 60L * 60L * 1000L
        /**
         * VISIBLE is projected for the selection filter but is never read from the cursor.
         */
        val PROJECTION = arrayOf(
            CalendarContract.Events.TITLE,
            CalendarContract.Instances.BEGIN,
            CalendarContract.Events.ALL_DAY,
            CalendarContract.Events.VISIBLE,
        )
    }
}

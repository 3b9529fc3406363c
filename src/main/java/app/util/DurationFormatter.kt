/*
 * Turns a count of seconds into a localized phrase that names at most the two largest nonzero
 * units. The count is split into whole days, then into hours, minutes and seconds of the day that
 * remains. The first nonzero unit picks the branch, and the next smaller unit is added only when
 * it is nonzero. Each string resource is chosen by whether each count is exactly one.
 */
package app.util

import android.content.Context
import com.daltano.ping.R

/**
 *  Formats duration in language-specific way.
 */
object DurationFormatter {

    fun formatDuration(context: Context, durationSeconds: Long): String {
        // For example, 90061 gives 1 day and a remainder of 3661 seconds, so 1 hour, 1 minute and
        // 1 second; the output uses durationDayHour with (1, 1), and the minutes and seconds are
        // dropped.
        val days = (durationSeconds / (24 * 60 * 60)).toInt()
        val totalSeconds = (durationSeconds % (24 * 60 * 60)).toInt()
        val hours = totalSeconds / 3600
        val minutes = (totalSeconds % 3600) / 60
        val seconds = totalSeconds % 60
        return if (days > 0) {
            if (hours > 0) {
                // Days is at least one here. Both equal to one gives DayHour, both above one gives
                // DaysHours, one day with more hours gives DayHours, and otherwise DaysHour. The
                // two branches below apply the same rule.
                val resourceId = if (days == 1 && hours == 1) R.string.durationDayHour
                else if (days > 1 && hours > 1) R.string.durationDaysHours
                else if (days == 1) R.string.durationDayHours
                else R.string.durationDaysHour
                context.getString(resourceId, days, hours)
            } else {
                context.getString(if (days == 1) R.string.durationDay else R.string.durationDays, days)
            }
        } else if (hours > 0) {
            if (minutes > 0) {
                val resourceId = if (hours == 1 && minutes == 1) R.string.durationHourMinute
                else if (hours > 1 && minutes > 1) R.string.durationHoursMinutes
                else if (hours == 1) R.string.durationHourMinutes
                else R.string.durationHoursMinute
                context.getString(resourceId, hours, minutes)
            } else {
                context.getString(if (hours == 1) R.string.durationHour else R.string.durationHours, hours)
            }
        }
        else if (minutes > 0) {
            if (seconds > 0) {
                val resourceId = if (minutes == 1 && seconds == 1) R.string.durationMinuteSecond
                else if (minutes > 1 && seconds > 1) R.string.durationMinutesSeconds
                else if (minutes == 1) R.string.durationMinuteSeconds
                else R.string.durationMinutesSecond
                context.getString(resourceId, minutes, seconds)
            } else {
                context.getString(if (minutes == 1) R.string.durationMinute else R.string.durationMinutes, minutes)
            }
        } else {
            // Reached only when days, hours and minutes are all zero; only counts above one take
            // the plural resource.
            context.getString(if (seconds > 1) R.string.durationSeconds else R.string.durationSecond, seconds)
        }
    }
}

package com.gallenex.app.service

import com.gallenex.app.data.model.TimerSettings.DaySchedule
import com.gallenex.app.data.model.TimerSettings.Schedule
import com.gallenex.app.data.model.TimerSettings.TimeRange
import java.util.Calendar
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** The schedule windows the capture loop takes photos in. */
class CaptureScheduleTest {

    /**
     * The schedule counts Monday as 1 and Tuesday as 2.
     */
    private val monday = 1
    private val tuesday = 2

    /** A time in the week of Monday 1 January 2024. */
    private fun at(day: Int, time: String): Calendar = Calendar.getInstance().apply {
        // clear() zeroes seconds and milliseconds, so "08:00" is exactly 08:00:00 and not the
        // current second within that minute.
        clear()
        set(2024, Calendar.JANUARY, day, time.substringBefore(':').toInt(), time.substringAfter(':').toInt())
    }

    private fun allows(schedule: Schedule, day: Int, time: String) =
        CaptureService.isWithinSchedule(schedule, at(day, time))

    @Test
    fun basicSchedule_allowsItsDaysAndRanges_endExcluded() {
        val schedule = Schedule(enabled = true, daysOfWeek = listOf(monday), timeRanges = listOf(TimeRange("08:00", "18:00")))

        assertTrue(allows(schedule, 1, "08:00"))
        // A range includes its start and excludes its end.
        assertFalse(allows(schedule, 1, "18:00"))
        assertFalse(allows(schedule, 1, "07:59"))
        assertFalse(allows(schedule, 2, "12:00"))
        // A disabled schedule allows every day and time.
        assertTrue(allows(schedule.copy(enabled = false), 2, "03:00"))
    }

    @Test
    fun rangeAcrossMidnight_belongsToTheDayItStarts() {
        val schedule = Schedule(enabled = true, daysOfWeek = listOf(monday), timeRanges = listOf(TimeRange("22:00", "06:00")))

        assertTrue(allows(schedule, 1, "23:30"))
        // Tuesday 05:59 still belongs to the range that started on Monday at 22:00.
        assertTrue(allows(schedule, 2, "05:59"))
        assertFalse(allows(schedule, 2, "06:00"))
        // Monday 02:00 belongs to a range that would have started on Sunday, which is not
        // scheduled.
        assertFalse(allows(schedule, 1, "02:00"))
        // Tuesday is not a scheduled day, so its own 22:00 range does not apply.
        assertFalse(allows(schedule, 2, "23:30"))
    }

    @Test
    fun advancedSchedule_usesEachDaysOwnEntry() {
        val schedule = Schedule(
            enabled = true,
            mode = "advanced",
            daysOfWeek = emptyList(),
            dailySchedules = listOf(
                DaySchedule(day = monday, timeRanges = listOf(TimeRange("00:00", "24:00"))),
                DaySchedule(day = tuesday, enabled = false),
            ),
        )

        assertTrue(allows(schedule, 1, "23:59"))
        assertFalse(allows(schedule, 2, "12:00"))
        // A day with no entry (Wednesday) is not allowed.
        assertFalse(allows(schedule, 3, "12:00"))
    }
}

/*
 * Timer settings mapped to Firestore documents: each field's @PropertyName gives its document key,
 * and defaults on every parameter let the SDK build instances without data. TimerSettings nests a
 * Schedule, which holds a day list, shared time ranges and per-day DaySchedule entries, each built
 * from TimeRange.
 */
package com.gallenex.app.data.model

import com.google.firebase.firestore.PropertyName

/**
 * Timer settings
 */
data class TimerSettings(
    @PropertyName("enabled")
    val enabled: Boolean = false,

    @PropertyName("interval")
    val interval: Int = 300,

    @PropertyName("schedule")
    val schedule: Schedule = Schedule(),

    @PropertyName("userId")
    val userId: String = "",

    @PropertyName("viewId")
    val viewId: String = "",

    @PropertyName("updatedAt")
    val updatedAt: Any? = null
) {
    /**
     * Defaults are disabled, mode "basic", days 0 through 6, and one range from "00:00" to
     * "24:00".
     */
    data class Schedule(
        @PropertyName("enabled")
        val enabled: Boolean = false,

        @PropertyName("mode")
        val mode: String = "basic",

        @PropertyName("daysOfWeek")
        val daysOfWeek: List<Int> = listOf(0, 1, 2, 3, 4, 5, 6),

        @PropertyName("timeRanges")
        val timeRanges: List<TimeRange> = listOf(TimeRange()),

        @PropertyName("dailySchedules")
        val dailySchedules: List<DaySchedule> = emptyList()
    )

    /**
     * Times stay as strings here, so nothing checks their format.
     */
    data class TimeRange(
        @PropertyName("start")
        val start: String = "00:00",

        @PropertyName("end")
        val end: String = "24:00"
    )

    /**
     * enabled defaults to true here, unlike Schedule.
     */
    data class DaySchedule(
        @PropertyName("day")
        val day: Int = 0,

        @PropertyName("enabled")
        val enabled: Boolean = true,

        @PropertyName("timeRanges")
        val timeRanges: List<TimeRange> = listOf(TimeRange())
    )
}

/*
 * Flat timer settings, with schedule fields lifted to the top level under their own Firestore
 * keys.
 */
package com.gallenex.app.data.model

import com.google.firebase.firestore.PropertyName

/**
 * timeRanges defaults to empty, not one full-day range.
 */
data class TimerSettingsSnapshot(
    @PropertyName("enabled") val enabled: Boolean = false,
    @PropertyName("interval") val interval: Int = 300,
    @PropertyName("scheduleEnabled") val scheduleEnabled: Boolean = false,
    @PropertyName("daysOfWeek") val daysOfWeek: List<Int> = listOf(0, 1, 2, 3, 4, 5, 6),
    @PropertyName("timeRanges") val timeRanges: List<TimeRangeSnapshot> = emptyList()
)

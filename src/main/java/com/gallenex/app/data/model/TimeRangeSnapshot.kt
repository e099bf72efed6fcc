/*
 * Holds a start and end time as strings, defaulting to 00:00–24:00.
 */
package com.gallenex.app.data.model

import com.google.firebase.firestore.PropertyName

data class TimeRangeSnapshot(
    @PropertyName("start") val start: String = "00:00",
    @PropertyName("end") val end: String = "24:00"
)

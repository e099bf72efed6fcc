package com.gallenex.app.analytics

import com.google.firebase.analytics.FirebaseAnalytics
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class FirebaseDslrAnalyticsTest {

    @Test
    fun logCameraConnected_logsTheEventWithHexIdsAndJoinedQuirks() {
        val analytics = FirebaseAnalytics.getInstance(RuntimeEnvironment.getApplication())

        // 1193 and 13014 are 0x4A9 and 0x32D6: upper-case hex with no zero padding.
        FirebaseDslrAnalytics(analytics).logCameraConnected(
            1193, 13014, "Canon", "Canon EOS R6", null, true, listOf("CAPTURE", "DONT_CLOSE_SESSION"))

        // Takes the last event, since other logging may precede this one.
        val event = analytics.getLoggedEvents().last()
        assertEquals("dslr_camera_connected", event.name)
        assertEquals("0x4A9", event.params.getString("vendor_id"))
        assertEquals("0x32D6", event.params.getString("product_id"))
        // Quirks joined by commas with no spaces, in list order.
        assertEquals("CAPTURE,DONT_CLOSE_SESSION", event.params.getString("quirks"))
    }
}

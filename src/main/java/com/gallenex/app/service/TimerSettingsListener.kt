/*
 * Applies timer settings changes to the capture service, then refreshes its capture loop and
 * notification.
 */
package com.gallenex.app.service

import com.gallenex.app.data.model.TimerSettings

/**
 * Listener for timer settings changes.
 */
internal class TimerSettingsListener(
    private val service: CaptureService,
) : suspend (TimerSettings?) -> Unit {
    override suspend fun invoke(settings: TimerSettings?) {
        android.util.Log.d("CaptureService", "Timer settings changed: $settings")
        // Null is stored too, which clears the settings, but it is not cached.
        service.currentTimerSettings = settings
        settings?.let { service.settingsCache.saveTimerSettings(it) }
        // Update capture loop with new settings
        service.updateCaptureLoop()
        service.updateNotification()
    }
}

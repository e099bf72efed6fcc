package com.gallenex.app.service

import com.gallenex.app.data.model.ViewConfig

/**
 * Listener for view config changes.
 *
 * Checks for token mismatch on every view update.
 * If the token no longer matches the saved one, this device disconnects.
 */
internal class ViewConfigListener(
    private val service: CaptureService,
) : suspend (ViewConfig?) -> Unit {
    override suspend fun invoke(config: ViewConfig?) {
        android.util.Log.d(
            "CaptureService",
            "View config changed: capturing=${config?.capturing}, uploadBlocked=${config?.uploadBlocked}",
        )

        // Check for token mismatch (another device took over)
        if (config != null) {
            val savedToken = service.tokenRepository.getSavedToken()
            val firestoreToken = config.token

            // A mismatch counts only when a token is saved locally and the remote token is
            // non-empty. An empty remote token never forces a disconnect.
            if (savedToken != null && firestoreToken.isNotEmpty() && savedToken != firestoreToken) {
                android.util.Log.w("CaptureService", "Token mismatch detected - device will disconnect")
                android.util.Log.w(
                    "CaptureService",
                    "Saved token: ${savedToken.take(8)}..., Firestore token: ${firestoreToken.take(8)}...",
                )
                service.disconnectDueToTokenMismatch()
                // Returning early leaves the current view config, the logger context and the
                // upload state untouched after the disconnect.
                return
            }
        }

        service.currentViewConfig = config
        config?.let { service.settingsCache.saveViewConfig(it) }

        // Update remote logger with current view context for debugging
        service.remoteLogger.updateViewInfo(
            viewId = config?.id,
            viewName = config?.name,
        )

        // Update upload queue quota/upload status
        service.uploadQueueManager.setUploadBlocked(config?.uploadBlocked == true)
        // A storage limit of zero or less leaves the quota state as it is. For example, used 5000
        // and limit 5000 counts as exceeded.
        if (config != null && config.storageLimit > 0) {
            val quotaExceeded = config.storageUsed >= config.storageLimit
            service.uploadQueueManager.setQuotaBlocked(quotaExceeded)
            // Assuming isQuotaExceeded reflects state from before this update, this logs only when
            // a block is actually lifted.
            if (!quotaExceeded && service.uploadQueueManager.isQuotaExceeded()) {
                android.util.Log.i(
                    "CaptureService",
                    "Storage freed - quota unblocked (${config.storageUsed}/${config.storageLimit} bytes)",
                )
            }
        }

        // Update capture loop with the new view config
        service.updateCaptureLoop()
        service.updateNotification()
    }
}

package com.gallenex.app.data.model

import com.google.firebase.Timestamp
import com.google.firebase.firestore.PropertyName

/**
 * View document, including settings, timerSettings, cameraSettings and the Android status.
 */
data class ViewConfig(
    @PropertyName("id") val id: String = "",
    @PropertyName("name") val name: String = "",
    @PropertyName("projectId") val projectId: String = "",
    @PropertyName("userId") val userId: String = "",
    @PropertyName("token") val token: String = "",
    @PropertyName("capturing") val capturing: Boolean = false,
    @PropertyName("createdAt") val createdAt: Timestamp? = null,
    @PropertyName("updatedAt") val updatedAt: Timestamp? = null,
    @PropertyName("uploadBlocked") val uploadBlocked: Boolean = false,
    @PropertyName("storageUsed") val storageUsed: Long = 0L,
    @PropertyName("storageLimit") val storageLimit: Long = 0L,
    @PropertyName("settings") val settings: Map<String, Any>? = null,
    @PropertyName("timerSettings") val timerSettings: Map<String, Any>? = null,
    @PropertyName("cameraSettings") val cameraSettings: Map<String, Any>? = null,
    @PropertyName("androidStatus") val androidStatus: Map<String, Any>? = null,
    @PropertyName("stats") val stats: Map<String, Any>? = null,
    @PropertyName("commands") val commands: Map<String, Any>? = null,
    @PropertyName("status") val status: String? = null,
    @PropertyName("plan") val plan: Map<String, Any>? = null,
    @PropertyName("multipleDevicesDetected") val multipleDevicesDetected: Boolean = false,
    @PropertyName("assignedDevice") val assignedDevice: Map<String, Any>? = null,
    @PropertyName("lastAndroidId") val lastAndroidId: String? = null,
)

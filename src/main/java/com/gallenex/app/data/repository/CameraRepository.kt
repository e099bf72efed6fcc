package com.gallenex.app.data.repository

import android.content.Context
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.os.Build
import android.util.Log
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.ListenerRegistration
import com.gallenex.app.data.model.CameraCapabilities
import com.gallenex.app.data.model.CameraConfig
import com.gallenex.app.data.model.CameraMode
import com.gallenex.app.data.model.CameraSettings
import com.gallenex.app.data.model.DslrCameraSettings
import com.gallenex.app.data.model.EvRange
import com.gallenex.app.data.model.IsoRange
import com.gallenex.app.data.model.Resolution
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.tasks.await

@Singleton
class CameraRepository @Inject constructor(
    @ApplicationContext private val context: Context,
    private val firestore: FirebaseFirestore,
    private val tokenRepository: TokenRepository
) {
    companion object {
        private const val TAG = "CameraRepository"
        private const val WIDE_THRESHOLD = 20f
        private const val TELE_THRESHOLD = 50f
    }

    private val prefs = context.getSharedPreferences("camera_mode", Context.MODE_PRIVATE)
    private var cachedCapabilities: List<CameraCapabilities>? = null
    private var cachedConfig: CameraConfig? = null
    private var cachedSettings: CameraSettings? = null

    /**
     * Returns rear camera capabilities sorted by focal length.
     * Detects BOTH logical cameras AND physical cameras (for multi-camera modules like iPhone style).
     * Ultra-wide, wide, and tele may be exposed as physical sub-cameras of one logical camera.
     * Cached after a successful detection.
     */
    fun detectCameraCapabilities(): List<CameraCapabilities> {
        // Only a detection that finishes without an exception is cached. The failure path at the
        // catch returns before this field is set, so a later call retries detection.
        cachedCapabilities?.let { return it }

        val cameraManager = context.getSystemService(Context.CAMERA_SERVICE) as CameraManager
        val capabilities = mutableListOf<CameraCapabilities>()
        val processedCameraIds = mutableSetOf<String>()

        try {
            Log.d(TAG, "Available cameras: ${cameraManager.cameraIdList.contentToString()}")

            for (cameraId in cameraManager.cameraIdList) {
                val characteristics = cameraManager.getCameraCharacteristics(cameraId)
                val facing = characteristics.get(CameraCharacteristics.LENS_FACING)

                // Only rear cameras
                if (facing != CameraCharacteristics.LENS_FACING_BACK) continue

                // Check if this is a multi-camera logical camera
                val isMultiCamera =
                    characteristics[CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES]
                        ?.contains(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_LOGICAL_MULTI_CAMERA) == true

                // For a logical multi-camera only its physical sub-cameras are added, never the
                // logical ID itself. Lenses such as ultra-wide or tele then get their own entries
                // and focal lengths.
                if (isMultiCamera) {
                    // Multi-camera: process physical cameras
                    val physicalCameraIds = characteristics.physicalCameraIds
                    Log.d(TAG, "Found logical multi-camera $cameraId with physical cameras: $physicalCameraIds")

                    for (physicalId in physicalCameraIds) {
                        // A physical ID can be listed under more than one logical camera. The
                        // shared set makes each physical sensor appear only once in the result.
                        if (physicalId in processedCameraIds) continue
                        processedCameraIds.add(physicalId)

                        try {
                            val physicalChars = cameraManager.getCameraCharacteristics(physicalId)
                            val cap = extractCameraCapabilities(physicalId, physicalChars)
                            capabilities.add(cap)
                            Log.d(TAG, "Detected physical camera: $physicalId -> ${cap.lens}, ${cap.megapixels}MP, RAW=${cap.supportsRaw}")
                        } catch (e: Exception) {
                            Log.w(TAG, "Failed to analyze physical camera $physicalId: ${e.message}")
                        }
                    }
                } else {
                    // Standard camera: process as-is
                    if (cameraId in processedCameraIds) continue
                    processedCameraIds.add(cameraId)

                    val cap = extractCameraCapabilities(cameraId, characteristics)
                    capabilities.add(cap)
                    Log.d(TAG, "Detected camera: $cameraId -> ${cap.lens}, ${cap.megapixels}MP, RAW=${cap.supportsRaw}")
                }
            }
        } catch (e: Exception) {
            // A partial list is returned here and not cached. Cameras read before the failure are
            // still reported to this caller.
            Log.e(TAG, "Failed to detect camera capabilities", e)
            return capabilities
        }

        // Sort by focal length ascending (ultra wide first, tele last)
        capabilities.sortBy { it.focalLength }

        cachedCapabilities = capabilities
        Log.i(TAG, "Detected ${capabilities.size} rear cameras")
        return capabilities
    }

    /**
     * Return the cached capabilities, or empty list if not yet detected.
     */
    fun getCachedCapabilities(): List<CameraCapabilities> = cachedCapabilities ?: emptyList()

    /**
     * Return the settings last parsed by an observer, or null before any snapshot.
     */
    fun getCachedSettings(): CameraSettings? = cachedSettings

    // ─── Extraction ──────────────────────────────────────────────────

    private fun extractCameraCapabilities(
        cameraId: String,
        characteristics: CameraCharacteristics
    ): CameraCapabilities {
        // Focal length
        val focalLengths = characteristics[CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS]
        // Only the first listed focal length is used. A fixed-focal module lists just one, and 0
        // marks an unknown value.
        val focalLength = focalLengths?.firstOrNull() ?: 0f

        // Aperture
        val apertures = characteristics[CameraCharacteristics.LENS_INFO_AVAILABLE_APERTURES]
        // The smallest f-number is the widest aperture the lens offers.
        val aperture = apertures?.minOrNull() ?: 0f

        // Max resolution (API 31+: use MAXIMUM_RESOLUTION if available)
        val sensorSize = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            characteristics[CameraCharacteristics.SENSOR_INFO_PIXEL_ARRAY_SIZE_MAXIMUM_RESOLUTION]
                ?: characteristics[CameraCharacteristics.SENSOR_INFO_PIXEL_ARRAY_SIZE]
        } else {
            characteristics[CameraCharacteristics.SENSOR_INFO_PIXEL_ARRAY_SIZE]
        }
        val resolution = sensorSize?.let { Resolution(it.width, it.height) } ?: Resolution()
        // Long math keeps width times height from overflowing Int on large sensors. For example,
        // 4000 x 3000 gives 12.0 MP.
        val megapixels = (resolution.width.toLong() * resolution.height.toLong()) / 1_000_000f

        // RAW support
        val capabilities = characteristics[CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES]
        val supportsRaw = capabilities?.contains(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_RAW) ?: false

        // ISO range
        val isoRangeRaw = characteristics[CameraCharacteristics.SENSOR_INFO_SENSITIVITY_RANGE]
        val isoRange = isoRangeRaw?.let { IsoRange(it.lower, it.upper) } ?: IsoRange()

        // EV range
        val evRangeRaw = characteristics[CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE]
        val evStep = characteristics[CameraCharacteristics.CONTROL_AE_COMPENSATION_STEP]
        val evRange = if (evRangeRaw != null && evStep != null) {
            // The AE range is given in steps, so both ends are scaled to EV. A range of -12..12
            // with a 1/3 step gives -4.0..4.0 EV.
            EvRange(
                min = evRangeRaw.lower * evStep.toFloat(),
                max = evRangeRaw.upper * evStep.toFloat(),
                step = evStep.toFloat()
            )
        } else {
            EvRange()
        }

        // HDR modes — detect manual sensor capability or extended AE range
        val hdrModes = detectHdrModes(characteristics)

        // Lens position classification based on focal length
        val lens = classifyLens(focalLength, characteristics)

        // Min focus distance
        val minFocusDistance = characteristics[CameraCharacteristics.LENS_INFO_MINIMUM_FOCUS_DISTANCE] ?: 0f

        // Max exposure time (in seconds)
        val maxExposureTimeRaw = characteristics[CameraCharacteristics.SENSOR_INFO_EXPOSURE_TIME_RANGE]?.upper
        // The exposure time range is in nanoseconds. An upper bound of 30_000_000_000 ns becomes
        // 30.0 s.
        val maxExposureTime = maxExposureTimeRaw?.let { it / 1_000_000_000.0 } ?: 0.0

        return CameraCapabilities(
            cameraId = cameraId,
            lens = lens,
            megapixels = megapixels,
            aperture = aperture,
            focalLength = focalLength,
            supportsRaw = supportsRaw,
            hdrModes = hdrModes,
            isoRange = isoRange,
            evRange = evRange,
            maxResolution = resolution,
            minFocusDistance = minFocusDistance,
            maxShutterSpeed = maxExposureTime
        )
    }

    /**
     * Classify lens type based on focal length
     */
    private fun classifyLens(focalLength: Float, characteristics: CameraCharacteristics): String {
        // Calculate 35mm equivalent if sensor size is available
        val sensorSize = characteristics[CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE]

        // Without a physical sensor size or a positive focal length, no 35mm equivalent can be
        // worked out. The lens then counts as "normal".
        val focal35mm = if (sensorSize != null && focalLength > 0) {
            val sensorDiagonal = kotlin.math.sqrt(
                sensorSize.width * sensorSize.width + sensorSize.height * sensorSize.height
            )
            val fullFrameDiagonal = 43.27f // 35mm full frame diagonal
            // The crop factor is the full-frame diagonal divided by the sensor diagonal. A 4.25 mm
            // lens on a 6.17 x 4.55 mm sensor (diagonal about 7.67 mm) gives about 24 mm
            // equivalent, which is "normal".
            focalLength * (fullFrameDiagonal / sensorDiagonal)
        } else {
            return "normal"
        }

        return when {
            // Below 20 mm equivalent counts as "wide" and above 50 mm as "tele". Both bounds are
            // exclusive, so exactly 20 or 50 stays "normal".
            focal35mm < WIDE_THRESHOLD -> "wide"
            focal35mm > TELE_THRESHOLD -> "tele"
            else -> "normal"
        }
    }

    /**
     * Detect available HDR modes based on manual sensor capability and AE compensation range
     */
    private fun detectHdrModes(characteristics: CameraCharacteristics): List<String> {
        // "off" is always the first entry. validateSettings treats a list longer than one as
        // meaning HDR is supported.
        val modes = mutableListOf("off")

        // Check if capability list contains MANUAL_SENSOR
        val hasManualSensor = characteristics[CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES]
            ?.contains(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_MANUAL_SENSOR) == true

        // Check AE compensation range for HDR capability
        val evRange = characteristics[CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE]
        // Any non-zero bound on either side counts as extended. A camera whose range is 0..0
        // offers no HDR levels unless it has MANUAL_SENSOR.
        val hasExtendedEv = evRange != null && (evRange.lower < 0 || evRange.upper > 0)

        if (hasManualSensor || hasExtendedEv) {
            // Advanced multi-level HDR
            modes.add("low")
            modes.add("medium")
            modes.add("strong")
        }

        return modes
    }

    /**
     * Get camera ID for a given lens position
     */
    fun getCameraIdForLens(lens: String): String? {
        val capabilities = getCachedCapabilities()
        // Capabilities are sorted by focal length, so when several cameras share a lens label, the
        // shortest focal length wins.
        return capabilities.firstOrNull { it.lens == lens }?.cameraId
    }

    /**
     * Get default camera ID (first rear camera)
     */
    fun getDefaultCameraId(): String? {
        val capabilities = getCachedCapabilities()
        // After sorting this is the shortest focal length rear camera, not necessarily the one
        // labelled "normal".
        return capabilities.firstOrNull()?.cameraId
    }

    /**
     * Get zoom ratio for a given lens type on Android 11+.
     * Returns null if only one camera is detected (zoom not applicable).
     */
    fun getZoomRatioForLens(lens: String): Float? {
        val capabilities = getCachedCapabilities()
        
        // If only one camera, zoom is not applicable (same lens)
        if (capabilities.size < 2) {
            Log.d(TAG, "Only ${capabilities.size} camera(s) detected, zoom ratio not applicable")
            return null
        }
        
        // The ratio is relative to the first "normal" camera. On sensors of the same size a 6.0 mm
        // tele against a 4.0 mm normal gives 1.5, and a 2.0 mm wide gives 0.5; otherwise each
        // focal length is first scaled by its sensor's crop factor (inverse sensor diagonal).
        val normal = capabilities.firstOrNull { it.lens == "normal" }
        val target = capabilities.firstOrNull { it.lens == lens }
        
        // Null is returned when either lens label is absent from the detected list, even if two or
        // more cameras exist.
        return if (normal != null && target != null) {
            val cameraManager = context.getSystemService(Context.CAMERA_SERVICE) as CameraManager
            val normalSensor = cameraManager.getCameraCharacteristics(normal.cameraId)[CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE]
            val targetSensor = cameraManager.getCameraCharacteristics(target.cameraId)[CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE]
            val cropRatio = if (normalSensor != null && targetSensor != null) {
                kotlin.math.hypot(normalSensor.width, normalSensor.height) / kotlin.math.hypot(targetSensor.width, targetSensor.height)
            } else 1f
            val ratio = target.focalLength / normal.focalLength * cropRatio
            Log.d(TAG, "Zoom ratio for $lens: $ratio (${target.focalLength}mm / ${normal.focalLength}mm)")
            ratio
        } else {
            Log.w(TAG, "Cannot calculate zoom ratio: normal=${normal != null}, target=$lens=${target != null}")
            null
        }
    }
    
    /**
 * Get physical camera ID for a given lens type (Android 10 fallback or logical camera).
 * 
 * - Android 11+ (API ≥30): Returns null (use zoom ratio instead)
 * - Below Android 11: Returns physical camera ID directly
 * - Returns null for the normal lens (default camera is used, no physical camera needed)
 */
fun getPhysicalCameraIdForLens(lens: String): String? {
    // From API 30 on, lens switching goes through zoom ratio, so no physical ID is handed out
    // here.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        Log.d(TAG, "Android 11+: Using zoom ratio instead of physical camera ID")
        return null
    }
    
    val cameraId = getCachedCapabilities().firstOrNull { it.lens == lens }?.cameraId
    if (cameraId == null) {
        Log.w(TAG, "Camera not found for lens: $lens")
        return null
    }
    
    // For normal lens, use default camera (no physical camera ID needed)
    if (lens == "normal") {
        Log.d(TAG, "Normal lens: using default camera (no physical camera ID needed)")
        return null
    }
    
    Log.d(TAG, "Android 10: Using physical camera ID $cameraId for $lens lens")
    return cameraId
}
    
/**
 * Observe camera config (with mode) from Firestore settings.camera.
 * Returns the full CameraConfig including mode.
 * Also caches the config locally for quick access.
 * On any error or missing data, emits default CameraConfig.
 */
fun observeCameraConfig(): Flow<CameraConfig> = callbackFlow {
    val userId = tokenRepository.getSavedUserId()
    val projectId = tokenRepository.getSavedProjectId()
    val viewId = tokenRepository.getSavedViewId()

    // All three saved IDs are needed to build the document path. If any is missing, one default
    // config is emitted and the flow completes.
    if (userId == null || projectId == null || viewId == null) {
        Log.w(TAG, "Missing credentials, cannot observe camera config")
        trySend(CameraConfig())
        close()
        return@callbackFlow
    }

    val docRef = firestore
        .collection("users").document(userId)
        .collection("projects").document(projectId)
        .collection("views").document(viewId)

    // Listener errors and parse failures emit a default config but keep the flow open, so later
    // snapshots can still update collectors.
    val listener: ListenerRegistration = docRef.addSnapshotListener { snapshot, error ->
        if (error != null) {
            Log.e(TAG, "Error listening to camera config", error)
            trySend(CameraConfig())
            return@addSnapshotListener
        }

        if (snapshot != null && snapshot.exists()) {
            try {
                @Suppress("UNCHECKED_CAST")
                val settings = snapshot.get("settings") as? Map<String, Any>
                val config = parseCameraConfig(settings)
                
                Log.d(TAG, "Camera config updated: mode=${config.mode}, internal.lens=${config.internal.lens}, internal.rawEnabled=${config.internal.rawEnabled}")
                // Both caches are updated from the same snapshot, so getDslrSettings and
                // getCameraMode reflect the latest emission.
                cachedConfig = config
                cachedSettings = config.internal
                trySend(config)
            } catch (e: Exception) {
                Log.e(TAG, "Error parsing camera config", e)
                trySend(CameraConfig())
            }
        } else {
            Log.d(TAG, "No camera config found, using defaults")
            trySend(CameraConfig())
        }
    }

    awaitClose {
        Log.d(TAG, "Removing camera config listener")
        listener.remove()
    }
}

/**
 * Observe camera settings from Firestore settings.camera.
 * Returns the current camera settings, or null if not found.
 * Also caches the settings locally for quick access.
 *
 * Use [observeCameraConfig] to also get the camera mode.
 * This returns only the internal settings.
 */
fun observeCameraSettings(): Flow<CameraSettings?> = callbackFlow {
    val userId = tokenRepository.getSavedUserId()
    val projectId = tokenRepository.getSavedProjectId()
    val viewId = tokenRepository.getSavedViewId()

    if (userId == null || projectId == null || viewId == null) {
        Log.w(TAG, "Missing credentials, cannot observe camera settings")
        // Without credentials this flow emits null once and completes. A missing document or a
        // parse failure emits default settings instead.
        trySend(null)
        close()
        return@callbackFlow
    }

    val docRef = firestore
        .collection("users").document(userId)
        .collection("projects").document(projectId)
        .collection("views").document(viewId)

    val listener: ListenerRegistration = docRef.addSnapshotListener { snapshot, error ->
        if (error != null) {
            Log.e(TAG, "Error listening to camera settings", error)
            // A listener error emits null, but a parse failure or a missing document emits default
            // CameraSettings.
            trySend(null)
            return@addSnapshotListener
        }

        if (snapshot != null && snapshot.exists()) {
            try {
                @Suppress("UNCHECKED_CAST")
                val settings = snapshot.get("settings") as? Map<String, Any>
                val config = parseCameraConfig(settings)
                val internalSettings = config.internal
                Log.d(TAG, "Camera settings updated: lens=${internalSettings.lens}, raw=${internalSettings.rawEnabled}, LNR=${internalSettings.lnrMode}")
                cachedSettings = internalSettings
                cachedConfig = config
                trySend(internalSettings)
            } catch (e: Exception) {
                Log.e(TAG, "Error parsing camera settings", e)
                trySend(CameraSettings())
            }
        } else {
            Log.d(TAG, "No camera settings found, using defaults")
            trySend(CameraSettings())
        }
    }

    awaitClose {
        Log.d(TAG, "Removing camera settings listener")
        listener.remove()
    }
}

/**
 * Parse camera config from settings map.
 * Supports both new format (nested internal/dslr) and legacy format (flat).
 *
 * NEW format: settings.camera = { mode: "internal", internal: {...}, dslr: {...} }
 * LEGACY format: settings.camera = { lens: "wide", rawEnabled: false, ... }
 *
 * Mode is read from SharedPreferences with default INTERNAL, NOT from Firestore.
 */
@Suppress("UNCHECKED_CAST")
private fun parseCameraConfig(settingsMap: Map<String, Any>?): CameraConfig {
    // A missing or non-map "camera" entry yields the full default config. In that case the mode is
    // not read from preferences.
    val cameraMap = settingsMap?.get("camera") as? Map<String, Any> ?: return CameraConfig()
    Log.d(TAG, "parseCameraConfig: cameraMap=$cameraMap")

    // The mode always comes from local preferences. When none is stored, INTERNAL is written back
    // so later reads agree with what was returned.
    val mode = prefs.getString("mode", null)?.let { CameraMode.fromValue(it) } ?: run {
        prefs.edit().putString("mode", CameraMode.INTERNAL.value).apply()
        CameraMode.INTERNAL
    }

    // Check if we have the new nested format
    val hasInternalKey = cameraMap.containsKey("internal")

    // The presence of the "internal" key alone selects the nested format. If its value is not a
    // map, the internal settings fall back to defaults.
    return if (hasInternalKey) {
        // NEW format: nested internal/dslr
        val internalMap = cameraMap["internal"] as? Map<String, Any>
        // Only rawEnabled is taken from the dslr map. Other keys there are ignored.
        val dslrMap = cameraMap["dslr"] as? Map<String, Any>

        val dslrSettings = DslrCameraSettings(
            rawEnabled = dslrMap?.get("rawEnabled") as? Boolean ?: false
        )

        CameraConfig(
            mode = mode,
            internal = parseInternalSettings(internalMap),
            dslr = dslrSettings
        )
    } else {
        // LEGACY format: flat fields, wrap into internal
        CameraConfig(
            mode = mode,
            internal = parseInternalSettings(cameraMap),
            dslr = DslrCameraSettings()
        )
    }
}

/**
 * Parse internal camera settings from a flat Map (either nested or legacy).
 */
private fun parseInternalSettings(map: Map<String, Any>?): CameraSettings {
    // A null map, for example a non-map "internal" value, gives all-default settings.
    if (map == null) return CameraSettings()

    // Each field falls back to its default when absent or of the wrong type. Numbers of any
    // numeric type are accepted and then converted.
    return CameraSettings(
        lens = map["lens"] as? String ?: "wide",
        focusMode = map["focusMode"] as? String ?: "manual",
        manualFocusDistance = (map["manualFocusDistance"] as? Number)?.toFloat() ?: 0.0f,
        evCompensation = (map["evCompensation"] as? Number)?.toFloat() ?: 0.0f,
        hdrMode = map["hdrMode"] as? String ?: "off",
        jpegQuality = map["jpegQuality"] as? String ?: "good",
        rawEnabled = map["rawEnabled"] as? Boolean ?: false,
        gpsEnabled = map["gpsEnabled"] as? Boolean ?: false,
        // LNR mode: new field "lnrMode" first, fall back to boolean "lnmEnabled"
        lnrMode = map["lnrMode"] as? String
            ?: if ((map["lnmEnabled"] as? Boolean) != false) "classic" else "off",
        lnmEnabled = map["lnmEnabled"] as? Boolean ?: true,
        lnmThreshold = (map["lnmThreshold"] as? Number)?.toFloat() ?: 2.0f,
        maxShutterSeconds = (map["maxShutterSeconds"] as? Number)?.toDouble() ?: 1.0,
        saturationAdjust = (map["saturationAdjust"] as? Number)?.toFloat() ?: 0f,
        colorTempAdjust = (map["colorTempAdjust"] as? Number)?.toFloat() ?: 0f
    )
}

/**
 * Get camera config (one-shot read) from Firestore.
 * Falls back to CameraConfig() on any error.
 */
suspend fun getCameraConfig(): CameraConfig {
    val userId = tokenRepository.getSavedUserId()
    val projectId = tokenRepository.getSavedProjectId()
    val viewId = tokenRepository.getSavedViewId()

    if (userId == null || projectId == null || viewId == null) {
        return CameraConfig()
    }

    return try {
        val docRef = firestore
            .collection("users").document(userId)
            .collection("projects").document(projectId)
            .collection("views").document(viewId)

        // This single read is not cached. Unlike the observers, it leaves cachedConfig and
        // cachedSettings untouched.
        val snapshot = docRef.get().await()
        if (snapshot.exists()) {
            @Suppress("UNCHECKED_CAST")
            val settings = snapshot.get("settings") as? Map<String, Any>
            parseCameraConfig(settings)
        } else {
            CameraConfig()
        }
    } catch (e: Exception) {
        Log.e(TAG, "Failed to fetch camera config", e)
        CameraConfig()
    }
}

/**
 * Get camera settings (one-shot read).
 *
 * Use [getCameraConfig] to also get the camera mode.
 */
suspend fun getCameraSettings(): CameraSettings {
    return getCameraConfig().internal
}

/**
 * Get camera mode from local SharedPreferences.
 * Does NOT read from Firestore (mode is stored locally only).
 */
fun getCameraMode(): CameraMode {
    // Try cached config first
    cachedConfig?.let { return it.mode }
    
    // Read from SharedPreferences directly
    val modeStr = prefs.getString("mode", null)
    // This is only reached before any snapshot has been parsed. After that the cached config's
    // mode is returned.
    return CameraMode.fromValue(modeStr)
}

/**
 * Save camera mode to SharedPreferences AND sync to Firestore.
 * Firestore path: settings.camera.mode
 */
suspend fun setCameraMode(mode: CameraMode): Result<Unit> {
    // Save locally first
    prefs.edit().putString("mode", mode.value).apply()
    cachedConfig = cachedConfig?.copy(mode = mode)
    Log.d(TAG, "Camera mode saved locally: ${mode.value}")

    // Sync to Firestore
    val userId = tokenRepository.getSavedUserId()
    val projectId = tokenRepository.getSavedProjectId()
    val viewId = tokenRepository.getSavedViewId()

    if (userId == null || projectId == null || viewId == null) {
        Log.w(TAG, "Cannot sync camera mode: missing credentials")
        return Result.failure(Exception("Missing credentials"))
    }

    return try {
        val docRef = firestore
            .collection("users").document(userId)
            .collection("projects").document(projectId)
            .collection("views").document(viewId)

        // A Firestore update fails if the document does not exist. In that case the local mode is
        // kept and the failure is returned.
        docRef.update("settings.camera.mode", mode.value).await()
        Log.i(TAG, "Camera mode synced to Firestore: ${mode.value}")
        Result.success(Unit)
    } catch (e: Exception) {
        Log.e(TAG, "Failed to sync camera mode to Firestore", e)
        Result.failure(e)
    }
}

/**
 * Get DSLR settings from cached config.
 * Returns default settings if no config has been read yet.
 */
fun getDslrSettings(): DslrCameraSettings {
    return cachedConfig?.dslr ?: DslrCameraSettings()
}

/**
 * Observe camera lens from Firestore settings.
 * Returns the current lens position, or null if not found.
 */
fun observeCameraLens(): Flow<String?> = callbackFlow {
    val userId = tokenRepository.getSavedUserId()
    val projectId = tokenRepository.getSavedProjectId()
    val viewId = tokenRepository.getSavedViewId()

    if (userId == null || projectId == null || viewId == null) {
        Log.w(TAG, "Missing credentials, cannot observe camera lens")
        trySend(null)
        close()
        return@callbackFlow
    }

    val docRef = firestore
        .collection("users").document(userId)
        .collection("projects").document(projectId)
        .collection("views").document(viewId)

    val listener: ListenerRegistration = docRef.addSnapshotListener { snapshot, error ->
        if (error != null) {
            Log.e(TAG, "Error listening to camera lens", error)
            trySend(null)
            return@addSnapshotListener
        }

        if (snapshot != null && snapshot.exists()) {
            try {
                @Suppress("UNCHECKED_CAST")
                val settings = snapshot.get("settings") as? Map<String, Any>
                val cameraMap = settings?.get("camera") as? Map<String, Any>

                // Try new nested format first
                val lens = if (cameraMap?.containsKey("internal") == true) {
                    val internalMap = cameraMap["internal"] as? Map<String, Any>
                    internalMap?.get("lens") as? String
                } else {
                    // Fall back to legacy flat format
                    cameraMap?.get("lens") as? String
                }

                Log.d(TAG, "Camera lens updated from Firestore: $lens")
                trySend(lens)
            } catch (e: Exception) {
                Log.e(TAG, "Error parsing camera lens", e)
                trySend(null)
            }
        } else {
            // A missing document emits null, the same as a missing lens field.
            trySend(null)
        }
    }

    awaitClose {
        Log.d(TAG, "Removing camera lens listener")
        listener.remove()
    }
}

/**
 * Update camera lens in Firestore settings.
 * Firestore path: settings.camera.internal.lens
 * Also updates legacy path settings.camera.lens for backward compatibility; a document still in
 * the legacy flat format gets only that path.
 */
suspend fun updateCameraLens(lens: String): Result<Unit> {
    val userId = tokenRepository.getSavedUserId()
    val projectId = tokenRepository.getSavedProjectId()
    val viewId = tokenRepository.getSavedViewId()

    if (userId == null || projectId == null || viewId == null) {
        Log.w(TAG, "Cannot update camera lens: missing credentials")
        return Result.failure(Exception("Missing credentials"))
    }

    return try {
        val docRef = firestore
            .collection("users").document(userId)
            .collection("projects").document(projectId)
            .collection("views").document(viewId)

        // A document still in the legacy flat format gets only its flat lens: a nested path would
        // create an "internal" map holding just the lens, which parsing would then use instead of
        // the flat settings.
        val cameraMap = docRef.get().await().get("settings.camera") as? Map<*, *>
        if (cameraMap != null && !cameraMap.containsKey("internal")) {
            docRef.update("settings.camera.lens", lens).await()
        } else {
            // Update both new nested path and legacy flat path for compatibility
            docRef.update(
                mapOf(
                    "settings.camera.internal.lens" to lens,
                    "settings.camera.lens" to lens  // Legacy compatibility
                )
            ).await()
        }
        Log.i(TAG, "Camera lens updated to Firestore: $lens")
        Result.success(Unit)
    } catch (e: Exception) {
        Log.e(TAG, "Failed to update camera lens to Firestore", e)
        Result.failure(e)
    }
}

/**
     * Validate camera settings against detected capabilities.
     * Coerces invalid values to the nearest valid option.
     */
    fun validateSettings(settings: CameraSettings): CameraSettings {
        val capabilities = getCachedCapabilities()
        // Without detected capabilities nothing can be checked, and the settings are returned
        // unchanged.
        if (capabilities.isEmpty()) return settings

        // Find camera info for the selected lens
        val selectedCamera = capabilities.firstOrNull { it.lens == settings.lens }
            ?: capabilities.first() // fallback

        // This uses the same rule as the selectedCamera fallback, so the returned lens always
        // matches the camera whose limits were applied.
        val validLens = if (capabilities.any { it.lens == settings.lens }) {
            settings.lens
        } else {
            capabilities.first().lens
        }

        // Validate HDR mode
        val defaultHdr = when (settings.hdrMode) {
            "low" -> "low"
            "medium" -> "medium"
            "strong", "on" -> "strong"
            else -> "off"
        }

        // "on" is accepted as an alias for "strong". Any HDR level is dropped to "off" when the
        // camera only lists "off".
        val validHdr = if (selectedCamera.hdrModes.size > 1 && defaultHdr != "off") defaultHdr else "off"

        // Validate EV within range
        val validEv = settings.evCompensation.coerceIn(
            selectedCamera.evRange.min,
            selectedCamera.evRange.max
        )

        // Validate LNR mode
        val validLnr = when (settings.lnrMode) {
            "classic", "fusion", "off" -> settings.lnrMode
            else -> "off"
        }

        // RAW stays enabled only if the selected camera supports it.
        return settings.copy(
            lens = validLens,
            evCompensation = validEv,
            hdrMode = validHdr,
            rawEnabled = settings.rawEnabled && selectedCamera.supportsRaw,
            lnrMode = if (validHdr != "off" && validLnr == "fusion") "classic" else validLnr
        )
    }
}

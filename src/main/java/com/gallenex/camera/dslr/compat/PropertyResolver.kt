package com.gallenex.camera.dslr.compat

import com.gallenex.camera.dslr.compat.repository.CameraCompatRepository

/**
 * Answers a vendor's PTP property codes by name from the compatibility database.
 *
 * Every lookup goes to the repository, so codes from an OTA database update apply at once. A
 * property the database does not list gives null, and the strategies then use their built-in code.
 */
class PropertyResolver private constructor(
    private val repository: CameraCompatRepository,
    private val vendor: String,
) {
    companion object {
        /**
         * The vendor keys must match the database's vendor names exactly; any other spelling makes
         * every lookup return null.
         */
        fun forCanonEOS(repository: CameraCompatRepository) = PropertyResolver(repository, "canon.eos")
        fun forNikon(repository: CameraCompatRepository) = PropertyResolver(repository, "nikon")
        fun forSony(repository: CameraCompatRepository) = PropertyResolver(repository, "sony")
        fun forFuji(repository: CameraCompatRepository) = PropertyResolver(repository, "fuji")
        fun forOlympus(repository: CameraCompatRepository) = PropertyResolver(repository, "olympus")
    }

    /** Property code for a name as the database spells it, e.g. "BatteryLevel". */
    fun get(name: String): Int? = repository.getPropertyCode(vendor, name)

    /**
     * Each read goes to the repository again, so a caller that needs a code several times can keep
     * it in a local.
     */
    val imageFormat: Int? get() = get("ImageFormat")
    val batteryPower: Int? get() = get("BatteryPower")
    val availableShots: Int? get() = get("AvailableShots")
    val autoExposureMode: Int? get() = get("AutoExposureMode")
    val focusMode: Int? get() = get("FocusMode")
    val isoSpeed: Int? get() = get("ISOSpeed")
}

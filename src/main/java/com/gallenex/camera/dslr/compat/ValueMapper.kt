package com.gallenex.camera.dslr.compat

import com.gallenex.camera.dslr.compat.model.ValueEntry
import com.gallenex.camera.dslr.compat.repository.CameraCompatRepository

/**
 * Turns a vendor's raw property values into labels and numbers from the value mappings of the
 * compatibility database.
 *
 * A raw value the database does not map gives null, and the strategies then use their built-in
 * mapping.
 */
class ValueMapper private constructor(
    private val repository: CameraCompatRepository,
    private val vendor: String,
) {
    /**
     * The vendor keys are the same as in PropertyResolver and must match the database exactly.
     */
    companion object {
        fun forCanonEOS(repository: CameraCompatRepository) = ValueMapper(repository, "canon.eos")
        fun forNikon(repository: CameraCompatRepository) = ValueMapper(repository, "nikon")
        fun forSony(repository: CameraCompatRepository) = ValueMapper(repository, "sony")
        fun forFuji(repository: CameraCompatRepository) = ValueMapper(repository, "fuji")
        fun forOlympus(repository: CameraCompatRepository) = ValueMapper(repository, "olympus")
    }

    /** The whole entry for a property name such as "focusMode" or "autoExposureMode". */
    fun map(property: String, raw: Int): ValueEntry? = repository.mapValue(vendor, property, raw)

    /**
     * Value tables use lower camel case names ("iso", "batteryLevel"), unlike the property names
     * in PropertyResolver.
     */
    fun getIsoLabel(raw: Int): String? = map("iso", raw)?.label

    /** Null for settings without a number, such as Auto. */
    fun getIsoValue(raw: Int): Int? = map("iso", raw)?.value?.toInt()

    /**
     * Null when the raw value is unmapped, or when its entry has no percent even though it has a
     * label.
     */
    fun getBatteryPercent(raw: Int): Int? = map("batteryLevel", raw)?.percent

    fun getBatteryLabel(raw: Int): String? = map("batteryLevel", raw)?.label

    fun getAutoExposureModeLabel(raw: Int): String? = map("autoExposureMode", raw)?.label

    /**
     * Exposure time in seconds, so 1/250 is 0.004.
     */
    fun getShutterSpeedSeconds(raw: Int): Double? = map("shutterSpeed", raw)?.seconds

    fun getShutterSpeedLabel(raw: Int): String? = map("shutterSpeed", raw)?.label

    /** The f-number, e.g. 5.6. */
    fun getApertureValue(raw: Int): Double? = map("aperture", raw)?.value

    fun getApertureLabel(raw: Int): String? = map("aperture", raw)?.label

    fun getWhiteBalanceLabel(raw: Int): String? = map("whiteBalance", raw)?.label
}

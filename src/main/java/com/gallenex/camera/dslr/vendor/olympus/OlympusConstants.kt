/*
 * Holds the PTP codes for Olympus cameras as inlined constants, covering properties, event types
 * and object formats, with no logic. Two vendor ID values are defined side by side, and a match
 * against only one of them would not recognise a device reporting the other.
 */
package com.gallenex.camera.dslr.vendor.olympus

object OlympusConstants {
    const val VENDOR_ID = 0x07B4
    const val OM_SYSTEM_VENDOR_ID = 0x0A4C

    object Property {
        // Exposure
        const val EXPOSURE_COMPENSATION = 0xD008
        const val ISO = 0xD007
        const val APERTURE = 0xD002
        const val SHUTTER_SPEED = 0xD01C
        const val METERING_MODE = 0xD004
        // Focus
        const val FOCUS_MODE = 0xD003
        const val FOCUS_PRIORITY = 0xD103
        // WB / image format
        const val WHITE_BALANCE = 0xD01E
        const val IMAGE_FORMAT = 0xD00D
        const val WB_MODE = 0xD107
        const val ONE_TOUCH_WB = 0xD108
        const val MANUAL_WB = 0xD109
        const val CUSTOM_WB = 0xD10B
        // Power / quality / live view
        const val BATTERY_LEVEL = 0x5001
        const val RESOLUTION_MODE = 0xD102
        const val CAPTURE_TARGET = 0xD0DC
        const val LIVE_VIEW_MODE = 0xD06D
        // Camera modes
        const val DRIVE_MODE = 0xD104
        const val BULB_MODE = 0xD10E
        const val ANTI_MIRROR_MODE = 0xD10F
        // Exposure (extended)
        const val EXPOSURE_BIAS_STEP = 0xD106
        const val EXPOSURE_TIME_EX = 0xD10D   // extended shutter
    }

    object EventType {
        const val OBJECT_ADDED = 0x4002
        const val DEVICE_PROP_CHANGED = 0x4006
    }

    object FormatCode {
        const val ORF = 0xB000
        const val JPEG = 0x3801
    }
}

/*
 * Defines the PTP codes for Sony cameras as inlined constants grouped into properties, formats and
 * event types, without any state or logic. Several settings have more than one property code: a
 * plain one plus a numbered or QX-prefixed one. Each of these is a separate value, and nothing
 * here chooses between them.
 */
package com.gallenex.camera.dslr.vendor.sony

object SonyConstants {
    const val VENDOR_ID = 0x054C

    object Property {
        // Exposure
        const val SHUTTER_SPEED = 0xD20D
        const val SHUTTER_SPEED2 = 0xD229
        const val APERTURE = 0x5007
        const val ISO = 0xD21E
        const val ISO2 = 0xD226
        const val COLOR_TEMP = 0xD20F
        const val WHITE_BALANCE = 0x5005
        const val EXPOSURE_COMPENSATION = 0xD224
        // Focus
        const val FOCUS_AREA = 0xD22C
        const val FOCUS_FOUND = 0xD213
        const val FOCUS_MODE = 0x500A
        // Drive / metering / priority
        const val METERING_MODE = 0x500B
        const val DRIVE_MODE = 0x5013
        const val PRIORITY_MODE = 0xD25A
        // Image settings
        const val IMAGE_SIZE = 0xD203
        const val COMPRESSION_SETTING = 0xD253
        const val JPEG_QUALITY = 0xD252
        // Camera / display
        const val BATTERY_LEVEL = 0xD218
        const val STILL_IMAGE_STORE_DESTINATION = 0xD222
        const val LIVE_VIEW_SETTING_EFFECT = 0xD231
        // QX camera properties
        const val QX_SHUTTER_SPEED = 0xD6EA
        const val QX_APERTURE = 0xD6C5
        const val QX_ISO = 0xD6F2
        const val QX_WHITE_BALANCE = 0xD6B8
        const val QX_EXPOSURE_COMPENSATION = 0xD6C3
        const val QX_DRIVE_MODE = 0xD6B0
        const val QX_FOCUS_MODE = 0xD6CB
        const val QX_BATTERY_LEVEL = 0xD6F1
    }

    object FormatCode {
        const val ARW = 0x3801
        const val JPEG = 0x3801
    }

    object EventType {
        const val OBJECT_ADDED = 0x4002
        const val DEVICE_PROP_CHANGED = 0x4006
    }
}

/*
 * Collects the PTP codes for Nikon cameras as inlined compile-time constants, grouped into device
 * properties, event types, operation codes and object formats, with no state or behaviour of its
 * own. Values in the 0x5000, 0x4000 and 0x3000 blocks are PTP standard codes. Those in the 0xD000,
 * 0xC000, 0x9000 and 0xB000 blocks are vendor extensions.
 */
package com.gallenex.camera.dslr.vendor.nikon

object NikonConstants {
    const val VENDOR_ID = 0x04B0

    object Property {
        // Exposure
        const val APERTURE = 0x5007
        const val ISO = 0x500F
        const val SHUTTER_SPEED = 0xD100
        const val EXPOSURE_COMPENSATION = 0xD058
        const val FLASH_EXPOSURE_COMPENSATION = 0xD126
        // Drive / autofocus mode
        const val DRIVE_MODE = 0x5013
        const val AUTOFOCUS_MODE = 0xD161
        const val FOCUS_MODE = 0x500A
        const val AF_AREA = 0xD108
        const val AF_LOCK_STATUS = 0xD104
        // Metering / WB / quality / flash
        const val METERING_MODE = 0x500B
        const val WHITE_BALANCE = 0x5005
        const val IMAGE_QUALITY = 0x5004
        const val FLASH_MODE = 0xD167
        // Live view
        const val LIVE_VIEW_MODE = 0xD1A0
        const val LIVE_VIEW_STATUS = 0xD1A2
        // Power / lens
        const val AC_POWER = 0xD101
        const val BATTERY_LEVEL = 0x5001
        const val LENS_ID = 0xD0E0
        const val LENS_SORT = 0xD0E1
        const val LENS_TYPE = 0xD0E2
    }

    object EventType {
        const val OBJECT_ADDED = 0x4002
        const val OBJECT_REMOVED = 0x4003
        const val DEVICE_PROP_CHANGED = 0x4006
        const val CAPTURE_COMPLETE = 0xC102
    }

    object OperationCode {
        const val CAPTURE = 0x90C0
        const val AF_DRIVE = 0x90C1
        const val CHANGE_AF_AREA = 0x90C2
        const val START_LIVE_VIEW = 0x9201
        const val END_LIVE_VIEW = 0x9202
        const val GET_LIVE_VIEW_IMAGE = 0x9203
        const val MF_DRIVE = 0x9204
        const val DEVICE_READY = 0x90C8
    }

    object FormatCode {
        const val NEF = 0x3002
        /**
         * NRW's 0xB000 equals OlympusConstants.FormatCode.ORF, so a format code identifies a file
         * type only together with the vendor it came from.
         */
        const val NRW = 0xB000
        const val JPEG = 0x3801
    }
}

package com.gallenex.camera.dslr.vendor.canon

/**
 * Canon Vendor Extension Constants
 * Canon USB Vendor ID: 0x04A9 (1193)
 */
object CanonConstants {

    /** Canon vendor ID */
    const val VENDOR_ID = 0x04A9

    // =========================================================================
    // Canon EOS PTP Event Codes (vendor-specific)
    // =========================================================================

    object EventType {
        /** Object added event */
        const val OBJECT_ADDED = 0xC181

        /** Request to transfer object to host */
        const val REQUEST_OBJECT_TRANSFER = 0xC18A

        /** Request object transfer (old variant for some cameras) */
        const val REQUEST_OBJECT_TRANSFER_OLD = 0xC101

        /** Object added extended (alternative) */
        const val OBJECT_ADDED_EX = 0xC182

        /** Camera property changed */
        const val PROPERTY_CHANGED = 0xC189

        /** Camera status changed */
        const val CAMERA_STATUS_CHANGED = 0xC18B

        /** New object content available */
        const val OBJECT_CONTENT_NEW = 0xC1B6
    }

    // =========================================================================
    // Canon-specific Object Format Codes
    // =========================================================================

    object FormatCode {
        /** Canon JPEG format */
        const val JPEG = 0x3801

        /** Canon RAW (CRW) format */
        const val CRW = 0xB103

        /** Canon RAW 2 (CR2) format */
        const val CR2 = 0xB101

        /** Canon RAW 3 (CR3) format */
        const val CR3 = 0xB108
    }

    // =========================================================================
    // Canon EOS Properties (EOS-specific)
    // =========================================================================

    object Property {
        /** Available shots remaining */
        const val AVAILABLE_SHOTS = 0xD11B

        /** Current shutter speed */
        const val SHUTTER_SPEED = 0xD102

        /** Current aperture (f-number) */
        const val APERTURE = 0xD101

        /** Current ISO speed */
        const val ISO_SPEED = 0xD103

        /** Exposure compensation */
        const val EXPOSURE_COMPENSATION = 0xD104

        /** Shooting mode (Manual, AV, TV, P, Auto) */
        const val SHOOTING_MODE = 0xD105

        /** EOS camera battery power */
        const val EOS_BATTERY_POWER = 0xD111

        /** Image quality setting */
        const val IMAGE_QUALITY = 0xD120

        /** Capture destination (host vs card) */
        const val CAPTURE_DESTINATION = 0xD11C

        /** Focus mode (AI Servo, One Shot, etc.) */
        const val FOCUS_MODE = 0xD108

        /** White balance */
        const val WHITE_BALANCE = 0xD109
    }

    // =========================================================================
    // Capture Destination Values
    // =========================================================================

    object CaptureDestination {
        /** Save to card only */
        const val CARD = 0x0002

        /** Transfer to host only */
        const val HOST = 0x0001

        /** Save to card and transfer to host */
        const val CARD_AND_HOST = 0x0004
    }

    // =========================================================================
    // Focus Mode Values
    // =========================================================================

    object FocusMode {
        /**
         * Focus mode values run 0 through 3 in order, so a reported value outside that range has
         * no named constant.
         */
        const val ONE_SHOT = 0x0000
        const val AI_SERVO = 0x0001
        const val AI_FOCUS = 0x0002
        const val MANUAL = 0x0003
    }

    // =========================================================================
    // Shooting Mode Values
    // =========================================================================

    object ShootingMode {
        /** Auto mode */
        const val AUTO = 0x00

        /** Program auto */
        const val PROGRAM = 0x01

        /** Aperture priority (AV) */
        const val APERTURE_PRIORITY = 0x02

        /** Shutter speed priority (TV) */
        const val SHUTTER_PRIORITY = 0x03

        /** Manual mode (M) */
        const val MANUAL = 0x04

        /** Bulb mode */
        const val BULB = 0x05

        /** Custom mode */
        const val CUSTOM = 0x06

        /** Scene modes (portrait, landscape, etc.) */
        const val SCENE = 0x07
    }

    // =========================================================================
    // White Balance Values
    // =========================================================================

    object WhiteBalance {
        /**
         * Entries are not in numeric order: SHADE is 0x08 and COLOR_TEMP is 0x09, so keep lookups
         * keyed by value rather than by position.
         */
        const val AUTO = 0x00
        /**
         * No constant is defined for 0x07, so a reported value of 7 matches none of these names.
         */
        const val DAYLIGHT = 0x01
        const val CLOUDY = 0x02
        const val TUNGSTEN = 0x03
        const val FLUORESCENT = 0x04
        const val FLASH = 0x05
        const val CUSTOM = 0x06
        const val COLOR_TEMP = 0x09
        const val SHADE = 0x08
    }

    // =========================================================================
    // Camera Status Values
    // =========================================================================

    object CameraStatus {
        /**
         * Only these two status values have names; any other value from the camera matches
         * neither.
         */
        const val READY = 0x00
        const val BUSY = 0x01
    }
}

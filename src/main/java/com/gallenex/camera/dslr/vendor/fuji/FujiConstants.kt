/*
 * Groups the numeric codes this app exchanges with Fuji cameras over PTP into nested objects by
 * kind: device properties, release and AF status values, events, object formats, and standard and
 * Fuji operation codes. Each member is a const val, so Kotlin inlines the number where it is used,
 * and a changed value takes effect only in recompiled callers. Nothing here holds state or runs
 * logic. Several names repeat across the nested objects with different values, so the qualifying
 * object decides which code is meant.
 */
package com.gallenex.camera.dslr.vendor.fuji

object FujiConstants {
    const val VENDOR_ID = 0x04CB

    object Property {
        // Exposure
        const val F_NUMBER = 0x5007
        const val EXPOSURE_TIME = 0x500D
        const val ISO_SPEED = 0x500F
        // AF & Release
        const val RELEASE_MODE = 0xD208
        const val AF_STATUS = 0xD209
        // Recording / display
        const val REC_MODE = 0xD019
        const val THROUGH_IMAGE_ZOOM = 0xD01B
        const val FILM_SIMULATION = 0xD001
        // Battery / white balance
        const val BATTERY_LEVEL = 0x5001
        const val WHITE_BALANCE = 0x5005
        // Additional properties
        const val QUALITY = 0xD018
        const val D_RANGE_MODE = 0xD007
        const val COLOR_MODE = 0xD008
        const val FILM_SIMULATION_TUNE = 0xD002
        const val COLOR_SPACE = 0xD00A
        const val WHITE_BALANCE_TUNE1 = 0xD00B
        const val WHITE_BALANCE_TUNE2 = 0xD00C
        // LiveView / image processing
        const val LIVE_VIEW_BRIGHTNESS = 0xD01A
        const val NOISE_REDUCTION = 0xD01C
        const val LIVE_VIEW_STYLE = 0xD01E
        const val MACRO_MODE = 0xD01D
        const val FOCUS_POINTS = 0xD025
        const val COLOR_TEMPERATURE = 0xD017
        const val RAW_COMPRESSION = 0xD022
        const val GRAIN_EFFECT = 0xD023
        const val FACE_DETECTION_MODE = 0xD020
    }

    object ReleaseMode {
        const val SHOOT = 0x0304           // full press
        const val FOCUS = 0x0200           // half-press: AF only
        const val RELEASE_START = 0x0500   // press and hold
        const val RELEASE_STOP = 0x0000    // release button
    }

    object AfStatus {
        const val IN_PROGRESS = 0x0001
        const val SUCCESS = 0x0002
        const val FAILED = 0x0003
    }

    /**
     * PtpEventCode.OBJECT_ADDED below has a different value (0x4002), so a comparison against one
     * of these names never matches the other.
     */
    object EventCode {
        const val PREVIEW_AVAILABLE = 0xC001
        const val OBJECT_ADDED = 0xC004
    }

    object FormatCode {
        const val JPEG = 0x3801
        /**
         * RAF lies in PTP's vendor format range (0xB000 and up), while JPEG uses the standard
         * 0x3801 code that the other vendor objects also define.
         */
        const val RAF = 0xB101
    }

    // Standard PTP operation codes
    object PtpOc {
        const val GET_DEVICE_INFO = 0x1001
        const val OPEN_SESSION = 0x1002
        const val CLOSE_SESSION = 0x1003
        const val GET_STORAGE_IDS = 0x1004
        const val GET_OBJECT_HANDLES = 0x1007
        const val GET_OBJECT_INFO = 0x1008
        const val GET_OBJECT = 0x1009
        const val DELETE_OBJECT = 0x100B
        const val INITIATE_CAPTURE = 0x100E
        const val GET_DEVICE_PROP_VALUE = 0x1015
        const val SET_DEVICE_PROP_VALUE = 0x1016
    }

    // Fuji-specific operation codes
    object FujiOc {
        const val RESET_FOCUS_POINT = 0x9027
        const val SET_FOCUS_POINT = 0x9026
        const val GET_CAPTURE_PREVIEW = 0x9022
        const val CANCEL_INITIATE_CAPTURE = 0x9030
        const val INITIATE_MOVIE_CAPTURE = 0x9020
        const val TERMINATE_MOVIE_CAPTURE = 0x9021
        /**
         * This is a different opcode from PtpOc.GET_DEVICE_INFO (0x1001); the two share a name, so
         * the enclosing object decides which one is sent.
         */
        const val GET_DEVICE_INFO = 0x902B
        const val SET_SHUTTER_SPEED = 0x902C
        const val SET_APERTURE = 0x902D
        const val SET_EXPOSURE_COMPENSATION = 0x902E
    }

    // Standard PTP event codes
    object PtpEventCode {
        const val OBJECT_ADDED = 0x4002
    }
}

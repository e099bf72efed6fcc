/*
 * Names the quirks and capabilities a camera may have, each with a readable description, and maps
 * a name string back to its constant.
 */
package com.gallenex.camera.dslr.compat.model

/**
 * Camera quirks and special capabilities.
 */
enum class Quirk(val description: String) {
    CAPTURE("Supports remote capture"),
    CAPTURE_PREVIEW("Supports live view preview"),
    DONT_CLOSE_SESSION("Do not send CloseSession command"),
    NIKON_BROKEN_CAPTURE("Nikon broken capture (needs workaround)"),
    NIKON_1("Nikon 1 series (special handling)"),
    NO_CAPTURE_COMPLETE("No CaptureComplete event sent"),
    DELETE_SENDS_EVENT("Sends ObjectDeleted event after deletion"),
    OLYMPUS_XML_WRAPPED("Olympus XML wrapped protocol");

    companion object {
        /**
         * Needs an exact, case-sensitive name match; unknown names give null rather than an
         * exception.
         */
        fun fromString(name: String): Quirk? {
            return entries.find { it.name == name }
        }
    }
}

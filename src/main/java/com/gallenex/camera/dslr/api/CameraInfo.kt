/*
 * Holds a camera's identifying details and derives a readable vendor name from its numeric vendor
 * id.
 */
package com.gallenex.camera.dslr.api

data class CameraInfo(
    val vendorId: Int,
    val productId: Int,
    val manufacturer: String,
    val model: String,
    val serialNumber: String? = null,
    val firmwareVersion: String? = null
) {
    val vendorName: String get() = when (vendorId) {
        0x04A9 -> "Canon"
        0x04B0 -> "Nikon"
        0x04CB -> "Fujifilm"
        0x04DA -> "Panasonic"
        0x054C -> "Sony"
        0x07B4 -> "Olympus"
        else -> "Unknown ($vendorId)"
    }
}

/*
 * Picks a VendorStrategy for a connected USB camera by its USB vendor ID, and answers related
 * lookups keyed on the same ID: display name, whether a dedicated strategy exists, the supported
 * and experimental ID lists, and a profile key. The when branches in create and hasVendorStrategy
 * cover the same six IDs as supportedVendors, so all three must be kept in step when a vendor is
 * added. The Olympus and OM System IDs share one strategy and one key. Panasonic appears only in
 * the experimental list and the name and key lookups, and create sends it to GenericPtpStrategy.
 */
package com.gallenex.camera.dslr.vendor

import android.content.Context
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.util.Log
import com.gallenex.camera.dslr.vendor.canon.CanonStrategy
import com.gallenex.camera.dslr.vendor.fuji.FujiStrategy
import com.gallenex.camera.dslr.vendor.generic.GenericPtpStrategy
import com.gallenex.camera.dslr.vendor.nikon.NikonStrategy
import com.gallenex.camera.dslr.vendor.olympus.OlympusStrategy
import com.gallenex.camera.dslr.vendor.sony.SonyStrategy

/**
 * Factory for creating vendor-specific strategy implementations.
 */
object VendorStrategyFactory {

    private const val TAG = "VendorStrategyFactory"

    // Supported vendor IDs
    private const val VENDOR_CANON = 0x04A9    // 1193
    private const val VENDOR_NIKON = 0x04B0    // 1200
    private const val VENDOR_SONY = 0x054C     // 1356
    private const val VENDOR_FUJI = 0x04CB     // 1227
    private const val VENDOR_OLYMPUS = 0x07B4  // 1972
    /**
     * Both this ID and VENDOR_OLYMPUS map to OlympusStrategy and to the "olympus" profile key.
     */
    private const val VENDOR_OM_SYSTEM = 0x0A4C // 2636

    // Experimental vendor IDs
    private const val VENDOR_PANASONIC = 0x04DA // 1242

    // Supported vendor IDs
    private val supportedVendors: List<Int> = listOf(
        VENDOR_CANON,
        VENDOR_FUJI,
        VENDOR_NIKON,
        VENDOR_SONY,
        VENDOR_OLYMPUS,
        VENDOR_OM_SYSTEM,
    )

    // Experimental vendor IDs
    private val experimentalVendors: List<Int> = listOf(
        VENDOR_PANASONIC
    )

    /**
     * Create the appropriate vendor strategy for the given USB device.
     */
    fun create(
        usbManager: UsbManager,
        device: UsbDevice,
        context: Context,
    ): VendorStrategy {
        val vendorId = device.vendorId
        // toString(16) gives lowercase hex without leading zeros, so a Canon device logs as 0x4a9.
        Log.d(TAG, "Creating strategy for vendor 0x${vendorId.toString(16)}")

        return when (vendorId) {
            VENDOR_CANON -> {
                Log.d(TAG, "Using CanonStrategy")
                CanonStrategy(usbManager, device, context)
            }
            VENDOR_NIKON -> {
                Log.d(TAG, "Using NikonStrategy")
                NikonStrategy(usbManager, device, context)
            }
            VENDOR_FUJI -> {
                Log.d(TAG, "Using FujiStrategy")
                FujiStrategy(usbManager, device, context)
            }
            VENDOR_SONY -> {
                Log.d(TAG, "Using SonyStrategy")
                SonyStrategy(usbManager, device, context)
            }
            VENDOR_OLYMPUS, VENDOR_OM_SYSTEM -> {
                Log.d(TAG, "Using OlympusStrategy")
                OlympusStrategy(usbManager, device, context)
            }
            else -> {
                Log.w(TAG, "Unknown vendor 0x${vendorId.toString(16)}, using GenericPtpStrategy")
                // Catch-all for every ID not matched above, including VENDOR_PANASONIC; unlike the
                // vendor branches, this strategy is built without the Context.
                GenericPtpStrategy(usbManager, device)
            }
        }
    }

    /**
     * Get the vendor name for display purposes.
     */
    fun getVendorName(vendorId: Int): String {
        return when (vendorId) {
            VENDOR_CANON -> "Canon"
            VENDOR_NIKON -> "Nikon"
            VENDOR_SONY -> "Sony"
            VENDOR_FUJI -> "Fujifilm"
            // Panasonic gets a display name here even though create has no branch for it.
            VENDOR_PANASONIC -> "Panasonic"
            VENDOR_OLYMPUS -> "Olympus"
            VENDOR_OM_SYSTEM -> "OM System"
            else -> "Unknown (0x${vendorId.toString(16)})"
        }
    }

    /**
     * Check if a strategy is available for the given vendor ID.
     */
    fun hasVendorStrategy(vendorId: Int): Boolean {
        // Returns true for exactly the IDs that create maps to a dedicated strategy; for Panasonic
        // (0x04DA) this returns false while getVendorName returns "Panasonic".
        return when (vendorId) {
            VENDOR_CANON -> true
            VENDOR_NIKON -> true
            VENDOR_SONY -> true
            VENDOR_FUJI -> true
            VENDOR_OLYMPUS, VENDOR_OM_SYSTEM -> true
            else -> false
        }
    }

    /**
     * Get list of supported (non-experimental) USB vendor IDs.
     */
    fun getSupportedVendors(): List<Int> = supportedVendors

    /**
     * Get list of experimental USB vendor IDs.
     */
    fun getExperimentalVendors(): List<Int> = experimentalVendors

    /**
     * Get the vendor key for profile loading based on USB vendor ID.
     */
    fun getVendorKey(vendorId: Int): String {
        // Unmatched IDs fall back to "standard"; for example, 0x1234 gives "standard" here and
        // "Unknown (0x1234)" from getVendorName.
        return when (vendorId) {
            VENDOR_CANON -> "canon.eos"
            VENDOR_NIKON -> "nikon"
            VENDOR_SONY -> "sony"
            VENDOR_FUJI -> "fuji"
            VENDOR_PANASONIC -> "panasonic"
            VENDOR_OLYMPUS, VENDOR_OM_SYSTEM -> "olympus"
            else -> "standard"
        }
    }
}

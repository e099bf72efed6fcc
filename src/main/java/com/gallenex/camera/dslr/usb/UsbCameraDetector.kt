package com.gallenex.camera.dslr.usb

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbManager
import android.os.Build
import android.util.Log

import com.gallenex.camera.dslr.api.CameraInfo

import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * USB camera detection and permission handling.
 * 
 * Monitors USB attach/detach events for known camera vendors
 * and manages permission requests.
 */
class UsbCameraDetector(private val context: Context) {
    
    companion object {
        private const val TAG = "UsbCameraDetector"
        private const val ACTION_USB_PERMISSION = "com.gallenex.camera.dslr.USB_PERMISSION"
        
        // PTP Interface Class
        private const val USB_CLASS_PTP = 6
        private const val USB_CLASS_MASS_STORAGE = 8
        
        // Supported camera vendors and their vendor IDs
        private val CAMERA_VENDORS = mapOf(
            0x04A9 to "Canon",
            0x04B0 to "Nikon",
            0x054C to "Sony",
            0x04CB to "Fujifilm",
            0x04DA to "Panasonic",
            0x07B4 to "Olympus"
        )
    }
    
    private val usbManager = context.getSystemService(Context.USB_SERVICE) as UsbManager
    
    private val _detectedDevice = MutableStateFlow<DetectedCamera?>(null)
    val detectedDevice: StateFlow<DetectedCamera?> = _detectedDevice
    
    /**
     * A pending request waits here until a permission broadcast arrives; if none comes, the caller
     * stays suspended.
     */
    private val permissionResultChannel = Channel<Boolean>(Channel.CONFLATED)
    
    // Custom permission granter, tried before the standard permission dialog
    var permissionGranter: PermissionGranter? = null
    
    /**
     * Interface for granting USB permission programmatically,
     * tried before Android's permission dialog.
     */
    fun interface PermissionGranter {
        /**
         * Attempt to grant USB permission for the device.
         * @param device The USB device to get permission for
         * @return true if permission was granted, false to fall back to standard permission flow
         */
        fun tryGrantPermission(device: UsbDevice): Boolean
    }
    
    data class DetectedCamera(
        val device: UsbDevice,
        val info: CameraInfo,
        val hasPermission: Boolean,
        val isWrongUsbMode: Boolean = false  // True if camera enumerated as mass storage instead of PTP
    )
    
    private val usbReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            when (intent.action) {
                UsbManager.ACTION_USB_DEVICE_ATTACHED -> {
                    val device = intent.getUsbDevice()
                    device?.let { handleDeviceAttached(it) }
                }
                
                UsbManager.ACTION_USB_DEVICE_DETACHED -> {
                    val device = intent.getUsbDevice()
                    device?.let { handleDeviceDetached(it) }
                }
                
                ACTION_USB_PERMISSION -> {
                    val device = intent.getUsbDevice()
                    val granted = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)
                    handlePermissionResult(device, granted)
                }
            }
        }
    }
    
    private var isRegistered = false
    
    /**
     * Read the USB device extra from a broadcast intent.
     */
    private fun Intent.getUsbDevice(): UsbDevice? =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // The typed overload is only available from API 33; older versions use the deprecated
            // one.
            getParcelableExtra(UsbManager.EXTRA_DEVICE, UsbDevice::class.java)
        } else {
            @Suppress("DEPRECATION")
            getParcelableExtra<UsbDevice>(UsbManager.EXTRA_DEVICE)
        }
    
    /**
     * Start listening for USB events.
     */
    fun start() {
        // Guards against registering the receiver twice, which would deliver every broadcast
        // twice.
        if (isRegistered) return
        
        Log.d(TAG, "Starting USB camera detector")
        
        val filter = IntentFilter().apply {
            addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED)
            addAction(UsbManager.ACTION_USB_DEVICE_DETACHED)
            addAction(ACTION_USB_PERMISSION)
        }
        
        // From API 33, dynamic receivers must declare whether they are exported; not exported
        // keeps other apps from faking the permission broadcast.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(usbReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            context.registerReceiver(usbReceiver, filter)
        }
        
        isRegistered = true
        
        // Check for already connected devices
        scanConnectedDevices()
    }
    
    /**
     * Stop listening for USB events.
     */
    fun stop() {
        if (!isRegistered) return
        
        Log.d(TAG, "Stopping USB camera detector")
        
        // Unregistering can throw if the receiver is already gone; the state is still reset below.
        try {
            context.unregisterReceiver(usbReceiver)
        } catch (e: Exception) {
            Log.w(TAG, "Error unregistering receiver", e)
        }
        
        isRegistered = false
        // Clearing the camera means a later start() rescans from a clean state.
        _detectedDevice.value = null
    }
    
    /**
     * Request USB permission for the currently detected camera.
     * 
     * First tries the custom PermissionGranter (if set), then falls back
     * to Android's standard permission dialog.
     * 
     * @return true if permission granted, false otherwise
     */
    suspend fun requestPermission(): Boolean {
        val camera = _detectedDevice.value
        if (camera == null) {
            return false
        }
        
        // No dialog is shown when permission is already known; the flag comes from the last attach
        // or grant.
        if (camera.hasPermission) {
            return true
        }
        
        Log.d(TAG, "Requesting USB permission for ${camera.info.model}")
        
        // Try custom permission first
        permissionGranter?.let { granter ->
            Log.d(TAG, "Attempting custom permission grant...")
            // A false result, or a true result without real permission, falls through to the
            // system dialog.
            if (granter.tryGrantPermission(camera.device)) {
                // Permission granted via custom granter
                // Re-check permission status
                Log.i(TAG, "Permission granted via custom granter")
                // The granter's return value is not trusted on its own; only UsbManager decides
                // whether the state becomes granted.
                val hasPermission = usbManager.hasPermission(camera.device)
                if (hasPermission) {
                    _detectedDevice.value = camera.copy(hasPermission = true)
                    return true
                }
                // If custom granter says success but permission not granted,
                // fall through to standard dialog
                Log.w(TAG, "Custom granter returned true but permission not granted")
            }
        }
        
        // Fall back to standard Android permission dialog
        Log.d(TAG, "Using standard permission dialog...")
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent for every request.
        // FLAG_MUTABLE lets the system add the device and grant extras, and setPackage keeps the
        // broadcast inside this app so the not-exported receiver can get it.
        val permissionIntent = PendingIntent.getBroadcast(
            context, 0,
            Intent(ACTION_USB_PERMISSION).apply { setPackage(context.packageName) },
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE
        )
        
        // A result left over from an earlier request is dropped, so only this request's answer
        // is returned.
        permissionResultChannel.tryReceive()
        usbManager.requestPermission(camera.device, permissionIntent)
        
        // Wait for result
        return permissionResultChannel.receive()
    }
    
    /**
     * Get a USB device connection for the camera.
     * 
     * @return UsbDeviceConnection or null if no permission/device
     */
    fun openDevice(): UsbDeviceConnection? {
        val camera = _detectedDevice.value ?: return null
        
        if (!camera.hasPermission) {
            return null
        }
        
        // Returns null when hasPermission is false; the flag must be updated by requestPermission
        // or a permission broadcast first.
        return usbManager.openDevice(camera.device)
    }
    
    /**
     * Scan connected devices for cameras.
     */
    private fun scanConnectedDevices() {
        Log.d(TAG, "Scanning for connected USB cameras...")
        // Map iteration order decides which camera wins when several are connected.
        for ((_, device) in usbManager.deviceList.entries) {
            if (isCameraDevice(device)) {
                handleDeviceAttached(device)
                // Only the first match is stored, since the detector tracks a single camera.
                break  // Only handle first camera
            }
        }
    }
    
    private fun handleDeviceAttached(device: UsbDevice) {
        if (!isCameraDevice(device)) {
            Log.d(TAG, "Ignoring non-camera device: ${device.deviceName}")
            return
        }
        
        // "Unknown" only occurs for non-listed vendors that were accepted because they expose a
        // PTP interface.
        val vendorName = CAMERA_VENDORS[device.vendorId] ?: "Unknown"
        val productName = device.productName ?: "Camera"
        val hasPermission = usbManager.hasPermission(device)
        
        Log.i(TAG, "Camera attached: $vendorName $productName " +
              "(VID=${device.vendorId}, PID=${device.productId})")
        
        // Try to get serial number if we have permission
        var serialNumber: String? = null
        // Some platform versions throw when reading serialNumber without permission, so it is read
        // only after permission and still guarded.
        if (hasPermission) {
            try {
                serialNumber = device.serialNumber
            } catch (e: SecurityException) {
                Log.w(TAG, "Cannot read serial number without permission")
            }
        }
        
        val cameraInfo = CameraInfo(
            vendorId = device.vendorId,
            productId = device.productId,
            manufacturer = vendorName,
            model = productName,
            serialNumber = serialNumber
        )
        
        // Check if camera is in wrong USB mode (mass storage instead of PTP)
        val isWrongMode = isWrongUsbMode(device)
        if (isWrongMode) {
            Log.e(TAG, "⚠️ CAMERA USB MODE ERROR: $vendorName $productName is in Mass Storage mode!")
            Log.e(TAG, "⚠️ Change camera USB setting to PTP/MTP mode for photo transfer to work")
        }
        
        // A later attach replaces any camera already stored, so the most recent device wins.
        _detectedDevice.value = DetectedCamera(
            device = device,
            info = cameraInfo,
            hasPermission = hasPermission,
            isWrongUsbMode = isWrongMode
        )
        
        if (hasPermission) {
            Log.d(TAG, "Already have USB permission")
        } else {
            Log.d(TAG, "Need to request USB permission")
        }
    }
    
    private fun handleDeviceDetached(device: UsbDevice) {
        val currentCamera = _detectedDevice.value
        // Matching on deviceId means detaching any other USB device leaves the current camera in
        // place.
        if (currentCamera != null && currentCamera.device.deviceId == device.deviceId) {
            Log.i(TAG, "Camera detached: ${currentCamera.info.model}")
            _detectedDevice.value = null
        }
    }
    
    private fun handlePermissionResult(device: UsbDevice?, granted: Boolean) {
        Log.d(TAG, "USB permission result: granted=$granted")
        
        if (granted && device != null) {
            val currentCamera = _detectedDevice.value
            // A grant for a device other than the current camera does not change the stored state,
            // but the result is still sent to the waiting caller below.
            if (currentCamera != null && currentCamera.device.deviceId == device.deviceId) {
                _detectedDevice.value = currentCamera.copy(hasPermission = true)
            }
        }
        
        // CONFLATED keeps only the latest result and trySend never suspends, so the broadcast
        // thread is not blocked; a result sent with no caller waiting stays buffered until the
        // next request drops it.
        permissionResultChannel.trySend(granted)
    }
    
    /**
     * Check if device is a supported camera.
     */
    private fun isCameraDevice(device: UsbDevice): Boolean {
        // Check known vendor IDs first
        if (device.vendorId in CAMERA_VENDORS.keys) {
            // A known vendor counts as a camera even with no PTP interface, which lets
            // mass-storage mode still be detected and reported.
            return true
        }
        
        // Check for PTP interface class
        for (i in 0 until device.interfaceCount) {
            val iface = device.getInterface(i)
            // Class 6 is still image (PTP), which covers cameras from vendors not in the list.
            if (iface.interfaceClass == USB_CLASS_PTP) {
                return true
            }
        }
        
        return false
    }
    
    /**
     * Check if camera is in wrong USB mode (mass storage instead of PTP).
     * Returns true if device has mass storage interface but no PTP interface.
     */
    private fun isWrongUsbMode(device: UsbDevice): Boolean {
        // Only check for known camera vendors
        if (device.vendorId !in CAMERA_VENDORS.keys) {
            // Unknown vendors are never flagged, because a mass-storage-only device from them was
            // not accepted as a camera in the first place.
            return false
        }
        
        var hasPtp = false
        var hasMassStorage = false
        
        for (i in 0 until device.interfaceCount) {
            val iface = device.getInterface(i)
            when (iface.interfaceClass) {
                USB_CLASS_PTP -> hasPtp = true
                USB_CLASS_MASS_STORAGE -> hasMassStorage = true
            }
        }
        
        // Both must hold: a device that exposes PTP alongside storage works normally. For example,
        // interfaces {8} give true, while {6, 8} give false.
        return !hasPtp && hasMassStorage
    }
}

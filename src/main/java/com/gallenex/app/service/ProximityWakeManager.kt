package com.gallenex.app.service

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.PowerManager
import android.util.Log

/**
 * Wakes the screen using the proximity sensor.
 *
 * ## How it works
 *
 * 1. While listening, proximity sensor events are received.
 * 2. When an object is detected closer than the sensor's maximum range and the screen is off,
 *    the screen is woken by acquiring a WakeLock for a very short time (100ms).
 *
 * ## Sensor used
 *
 * - [Sensor.TYPE_PROXIMITY] - Proximity sensor
 */
class ProximityWakeManager(private val context: Context) : SensorEventListener {
    private val sensorManager: SensorManager = context.getSystemService(Context.SENSOR_SERVICE) as SensorManager
    private val powerManager: PowerManager = context.getSystemService(Context.POWER_SERVICE) as PowerManager

    private val proximitySensor: Sensor? = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY)

    private var isListening = false
    private var maxRange = 0f

    /**
     * Starts listening to the proximity sensor.
     */
    fun start() {
        if (isListening) {
            Log.d(TAG, "Already listening to proximity sensor")
            return
        }

        if (proximitySensor == null) {
            Log.w(TAG, "Proximity sensor not available on this device")
            return
        }

        // The maximum range is read once here; onSensorChanged compares against it, and it stays 0
        // until start succeeds.
        maxRange = proximitySensor.maximumRange
        Log.i(TAG, "Proximity sensor max range: $maxRange cm")

        val registered = sensorManager.registerListener(
            this,
            proximitySensor,
            SensorManager.SENSOR_DELAY_NORMAL
        )

        // isListening is set only on successful registration, so a failed start can be retried and
        // stop has nothing to undo.
        if (registered) {
            isListening = true
            Log.i(TAG, "Proximity wake manager started")
        } else {
            Log.e(TAG, "Failed to register proximity sensor listener")
        }
    }

    /**
     * Stops listening to the proximity sensor.
     */
    fun stop() {
        if (!isListening) return

        // This unregisters the listener from every sensor, not only the proximity sensor.
        sensorManager.unregisterListener(this)
        isListening = false
        Log.i(TAG, "Proximity wake manager stopped")
    }

    override fun onSensorChanged(event: SensorEvent?) {
        if (event?.sensor?.type != Sensor.TYPE_PROXIMITY) return

        val distance = event.values[0]
        // Many proximity sensors report only two values, near or maxRange, so any reading below
        // maxRange counts as near. With maxRange 5, a reading of 0 is near and 5 is far.
        val isNear = distance < maxRange

        Log.d(TAG, "Proximity event: distance=$distance, isNear=$isNear")

        if (isNear) {
            // Object detected near the sensor - wake the screen
            wakeScreen()
        }
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {
        // Not needed for proximity sensor
    }

    /**
     * Acquires a short WakeLock that turns the screen on if it is off.
     */
    private fun wakeScreen() {
        // When the screen is already on, no wake lock is taken, so repeated near events cost
        // nothing.
        if (powerManager.isInteractive) {
            Log.d(TAG, "Screen already on, skipping wake")
            return
        }

        Log.i(TAG, "Waking screen via proximity sensor")

        try {
            // Acquire WakeLock for a very short duration
            val flags = PowerManager.FULL_WAKE_LOCK or
                    PowerManager.ACQUIRE_CAUSES_WAKEUP or
                    PowerManager.ON_AFTER_RELEASE

            val wl = powerManager.newWakeLock(flags, WAKE_LOCK_TAG)
            wl.acquire(WAKE_DURATION_MS)

            Log.i(TAG, "Screen wake triggered")
        } catch (e: Exception) {
            Log.e(TAG, "Failed to wake screen", e)
        }
    }

    companion object {
        private const val TAG = "ProximityWakeManager"
        private const val WAKE_LOCK_TAG = "gallenex:proximity_wake"

        /** Duration to hold the wake lock in milliseconds */
        private const val WAKE_DURATION_MS = 100L
    }
}

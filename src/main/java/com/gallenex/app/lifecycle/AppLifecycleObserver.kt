/*
 * Tracks whether the lifecycle it observes is started and publishes that as a read-only StateFlow,
 * which turns true in onStart and false in onStop.
 */
package com.gallenex.app.lifecycle

import android.util.Log

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner

import javax.inject.Inject
import javax.inject.Singleton

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

@Singleton
class AppLifecycleObserver @Inject constructor() : DefaultLifecycleObserver {

    /**
     * Starts false, so collectors see background until the first onStart, and StateFlow skips
     * repeated equal values.
     */
    private val _isInForeground = MutableStateFlow(false)
    val isInForeground: StateFlow<Boolean> = _isInForeground.asStateFlow()

    override fun onStart(owner: LifecycleOwner) {
        super.onStart(owner)
        _isInForeground.value = true
        Log.d(TAG, "App moved to FOREGROUND")
    }

    override fun onStop(owner: LifecycleOwner) {
        super.onStop(owner)
        _isInForeground.value = false
        Log.d(TAG, "App moved to BACKGROUND")
    }

    companion object {
        private const val TAG = "AppLifecycleObserver"
    }
}

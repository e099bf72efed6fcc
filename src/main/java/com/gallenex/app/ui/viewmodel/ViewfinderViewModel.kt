/*
 * Holds the lens state for a viewfinder screen. On construction it reads the detected cameras from
 * the repository, keeps one entry per lens value, and starts collecting the repository's lens flow
 * into currentLens. saveLensSelection writes a selection back in a coroutine and only logs the
 * outcome, so currentLens changes only when the observed flow emits. The zoom ratio and physical
 * camera ID lookups pass straight through to the repository.
 */
package com.gallenex.app.ui.viewmodel

import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.gallenex.app.data.model.CameraCapabilities
import com.gallenex.app.data.repository.CameraRepository
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

@HiltViewModel
class ViewfinderViewModel @Inject constructor(
    private val cameraRepository: CameraRepository
) : ViewModel() {

    /**
     * Empty until loadCameras runs in init, then holds at most one camera per distinct lens value.
     */
    private val _availableCameras = MutableStateFlow<List<CameraCapabilities>>(emptyList())
    val availableCameras: StateFlow<List<CameraCapabilities>> = _availableCameras.asStateFlow()

    /**
     * Stays null until the observed lens flow emits for the first time, and is written only by
     * that collector.
     */
    private val _currentLens = MutableStateFlow<String?>(null)
    val currentLens: StateFlow<String?> = _currentLens.asStateFlow()

    companion object {
        private const val TAG = "ViewfinderViewModel"
    }

    /**
     * loadCameras runs synchronously on the thread that builds the ViewModel, so availableCameras
     * is filled before observation starts.
     */
    init {
        loadCameras()
        observeLensFromFirebase()
    }

    /**
     * Observe lens changes from Firebase
     */
    private fun observeLensFromFirebase() {
        viewModelScope.launch {
            // The collection stays suspended for the life of viewModelScope and stops when the
            // ViewModel is cleared. Each emitted value replaces the previous one.
            cameraRepository.observeCameraLens().collect { lens ->
                Log.d(TAG, "Lens from Firebase: $lens")
                _currentLens.value = lens
            }
        }
    }

    /**
     * Save lens selection to Firebase
     */
    fun saveLensSelection(lens: String) {
        viewModelScope.launch {
            // Neither branch touches _currentLens, so a successful save shows up in the UI only
            // through the observed flow.
            val result = cameraRepository.updateCameraLens(lens)
            result.fold(
                onSuccess = {
                    Log.i(TAG, "Lens selection saved: $lens")
                },
                onFailure = { error ->
                    Log.e(TAG, "Failed to save lens selection: ${error.message}")
                }
            )
        }
    }

    private fun loadCameras() {
        val cameras = cameraRepository.detectCameraCapabilities()

        cameras.forEach { camera ->
            Log.d(TAG, "Detected: id=${camera.cameraId}, lens=${camera.lens}, focal=${camera.focalLength}mm, " +
                    "MP=${camera.megapixels}")
        }

        // Remove duplicates by lens type (keep first occurrence of each lens)
        val filteredCameras = cameras.distinctBy { it.lens }
        // For example, detected cameras [id0 wide, id1 tele, id2 wide] become [id0 wide, id1
        // tele], so a later camera with a repeated lens is never offered.
        _availableCameras.value = filteredCameras
        Log.i(TAG, "Available cameras after filtering: ${filteredCameras.size} -> ${filteredCameras.map { "${it.lens} (${it.focalLength}mm)" }}")
    }

    /**
     * Get zoom ratio for a lens type
     */
    fun getZoomRatioForLens(lens: String): Float? {
        return cameraRepository.getZoomRatioForLens(lens)
    }

    /**
     * Get physical camera ID for a lens type
     */
    fun getPhysicalCameraIdForLens(lens: String): String? {
        return cameraRepository.getPhysicalCameraIdForLens(lens)
    }
}

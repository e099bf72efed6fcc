/*
 * Models an upload's lifecycle: idle, in progress, finished with a URL, or failed with a message.
 */
package com.gallenex.app.ui.viewmodel

/**
 * State of an upload.
 */
sealed class UploadState {
    object Idle : UploadState()
    object Uploading : UploadState()
    data class Success(val url: String) : UploadState()
    data class Error(val message: String) : UploadState()
}

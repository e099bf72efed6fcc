/*
 * Models a DSLR test shot as one of four states: idle, capturing with a phase label that defaults
 * to "capturing", success with the file and its metadata, or error with a message.
 */
package com.gallenex.app.ui.viewmodel

import com.gallenex.app.data.model.TestShotMetadata
import java.io.File

sealed class DslrTestShotState {
    object Idle : DslrTestShotState()
    data class Capturing(val phase: String = "capturing") : DslrTestShotState()
    data class Success(
        val photoFile: File,
        val metadata: TestShotMetadata
    ) : DslrTestShotState()
    data class Error(val message: String) : DslrTestShotState()
}

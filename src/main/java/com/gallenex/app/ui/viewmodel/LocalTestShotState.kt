package com.gallenex.app.ui.viewmodel

import android.net.Uri
import com.gallenex.app.data.model.TestShotMetadata

/**
 * State for test shot functionality.
 */
sealed class LocalTestShotState {
    /** No test shot in progress */
    object Idle : LocalTestShotState()

    /** Test shot completed, displaying result */
    data class Displaying(
        val photoUri: Uri,
        val metadata: TestShotMetadata
    ) : LocalTestShotState()
}

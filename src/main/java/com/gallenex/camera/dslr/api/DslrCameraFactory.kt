/*
 * Builds DslrCamera instances: the real implementation, or a mock driven by a MockConfig.
 */
package com.gallenex.camera.dslr.api

import android.content.Context
import com.gallenex.camera.dslr.DslrCameraImpl
import com.gallenex.camera.dslr.mock.MockDslrCamera

object DslrCameraFactory {

    /**
     * The implementation gets the application context rather than whatever context the caller
     * passed, such as an Activity.
     */
    fun create(
        context: Context,
        analytics: DslrAnalytics = DslrAnalytics.NOOP,
    ): DslrCamera = DslrCameraImpl(context.applicationContext, analytics)

    fun createMock(config: MockConfig = MockConfig()): DslrCamera = MockDslrCamera(config)
}

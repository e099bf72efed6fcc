package com.gallenex.app.upload

import com.gallenex.app.upload.RetryClassifier.ErrorType
import com.google.firebase.storage.StorageException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class RetryClassifierTest {

    @Test
    fun r2ErrorsFollowTheirRetryableFlagAlsoWhenWrapped() {
        // The third argument is the retryable flag that the classification follows.
        assertEquals(ErrorType.RETRY, RetryClassifier.classify(R2UploadException("R2 upload failed: 503", 503, true)))
        assertEquals(ErrorType.PERMANENT, RetryClassifier.classify(R2UploadException("R2 upload failed: 403", 403, false)))
        // Wrapped in a RuntimeException, the R2 error is still found through the cause chain.
        assertEquals(
            ErrorType.PERMANENT,
            RetryClassifier.classify(RuntimeException("record failed", R2UploadException("gone", 404, false)))
        )
    }

    @Test
    fun networkAndUnknownErrorsAreRetried() {
        assertEquals(ErrorType.RETRY, RetryClassifier.classify(SocketTimeoutException("read timed out")))
        // An unrecognised exception type defaults to RETRY, not PERMANENT.
        assertEquals(ErrorType.RETRY, RetryClassifier.classify(IllegalStateException("unexpected")))
    }

    @Test
    fun storageQuotaIsPermanentAndFoundThroughACause() {
        // A quota error is PERMANENT; retrying cannot help while the quota is used up.
        val quota = StorageException(StorageException.ERROR_QUOTA_EXCEEDED, "Quota exceeded", null)
        assertEquals(ErrorType.PERMANENT, RetryClassifier.classify(quota))
        assertTrue(RetryClassifier.isQuotaError(RuntimeException("upload failed", quota)))
        // A 403 from R2 is permanent but is not a quota error; the two checks are separate.
        assertFalse(RetryClassifier.isQuotaError(R2UploadException("R2 upload failed: 403", 403, false)))
    }

    @Test
    fun descriptionsNameTheCause() {
        assertEquals(
            "Permission denied - invalid upload signature",
            RetryClassifier.getErrorDescription(R2UploadException("R2 upload failed: 403", 403, false))
        )
        assertEquals("R2 server error - will retry", RetryClassifier.getErrorDescription(R2UploadException("x", 502, true)))
        assertEquals("Connection timed out", RetryClassifier.getErrorDescription(SocketTimeoutException("t")))
        // The UnknownHostException is found as a cause, like the quota error above.
        assertEquals("No internet connection", RetryClassifier.getErrorDescription(RuntimeException(UnknownHostException("h"))))
    }
}

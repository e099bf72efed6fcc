/*
 * Uploads four JPEG thumbnail sizes at the same time. Each size runs as its own async job on the
 * IO dispatcher in the caller's scope and uses its matching URL from the response. The function
 * returns only after all four jobs finish.
 */
package com.gallenex.app.upload

import android.util.Log
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async

/**
 * Upload thumbnails to R2
 */
internal suspend fun CoroutineScope.uploadThumbnails(
    service: R2UploadService,
    urls: R2UploadService.ThumbUploadUrlsResponse,
    thumb200File: File,
    thumb400File: File,
    thumb1920File: File,
    thumb3840File: File
) {
    // async starts each job at once, so all four uploads run in parallel before any await.
    val thumb200Job = async(Dispatchers.IO) {
        // The KB figure uses integer division, so a 1,500-byte file logs as 1 KB.
        Log.d("R2UploadService", "Uploading thumb200: ${thumb200File.length() / 1024} KB")
        service.uploadToR2(urls.thumb200Url, thumb200File, "image/jpeg")
    }
    val thumb400Job = async(Dispatchers.IO) {
        Log.d("R2UploadService", "Uploading thumb400: ${thumb400File.length() / 1024} KB")
        service.uploadToR2(urls.thumb400Url, thumb400File, "image/jpeg")
    }
    val thumb1920Job = async(Dispatchers.IO) {
        Log.d("R2UploadService", "Uploading thumb1920: ${thumb1920File.length() / 1024} KB")
        service.uploadToR2(urls.thumb1920Url, thumb1920File, "image/jpeg")
    }
    val thumb3840Job = async(Dispatchers.IO) {
        Log.d("R2UploadService", "Uploading thumb3840: ${thumb3840File.length() / 1024} KB")
        service.uploadToR2(urls.thumb3840Url, thumb3840File, "image/jpeg")
    }

    // Awaits run in fixed order, and their values are unused. If a job failed, its await rethrows
    // that exception and the remaining awaits are skipped.
    thumb200Job.await()
    thumb400Job.await()
    thumb1920Job.await()
    thumb3840Job.await()
}

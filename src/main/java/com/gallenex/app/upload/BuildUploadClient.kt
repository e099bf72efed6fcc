package com.gallenex.app.upload

import java.util.concurrent.TimeUnit

import okhttp3.OkHttpClient

/**
 * Builds the dedicated OkHttpClient used for R2 file uploads.
 *
 * Timeouts:
 * - 30s connect
 * - 5min write, so large uploads on slow connections can finish
 * - 60s read
 */
internal fun buildUploadClient(): OkHttpClient {
    // Write timeout is five times the read timeout because uploads send far more than they
    // receive.
    return OkHttpClient.Builder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .writeTimeout(300, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .build()
}

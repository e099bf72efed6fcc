package com.gallenex.app.upload

import java.io.File
import okhttp3.MediaType
import okhttp3.RequestBody
import okio.BufferedSink
import okio.source

/**
 * Custom OkHttp RequestBody that reports upload progress.
 *
 * Wraps a file and calls [onProgress] periodically during write.
 *
 * @param file File to upload
 * @param contentType MIME type for the request
 * @param onProgress Callback with progress as 0.0-1.0
 */
class ProgressRequestBody(
    private val file: File,
    private val contentType: MediaType,
    private val onProgress: (Float) -> Unit
) : RequestBody() {

    companion object {
        // Bytes read per segment between progress reports
        private const val SEGMENT_SIZE = 8192L // 8KB segments
    }

    override fun contentType(): MediaType = contentType

    /**
     * Must equal the number of bytes writeTo sends, so the file must not change while the upload
     * is in progress.
     */
    override fun contentLength(): Long = file.length()

    override fun writeTo(sink: BufferedSink) {
        val totalBytes = file.length()
        var bytesWritten = 0L

        file.source().use { source ->
            while (true) {
                // Moves at most SEGMENT_SIZE bytes into the sink's buffer. Returns -1 at end of
                // file.
                val bytesRead = source.read(sink.buffer, SEGMENT_SIZE)
                if (bytesRead == -1L) break

                bytesWritten += bytesRead
                // Flushing each segment makes the reported progress track bytes handed to the
                // connection, not bytes waiting in the buffer.
                sink.flush()

                // Report progress
                val progress = bytesWritten.toFloat() / totalBytes.toFloat()
                onProgress(progress)
            }
        }
    }
}

/*
 * Wraps an OkHttp request body and counts the bytes as they are written, reporting the fraction
 * done to onProgress. The content type and length come straight from the wrapped body.
 */
package com.qualazo.sharedcloudalbum.core

import okhttp3.MediaType
import okhttp3.RequestBody
import okio.Buffer
import okio.BufferedSink
import okio.ForwardingSink
import okio.buffer

/**
 * Wraps a request body and reports the share of bytes written so far, from 0.0 to 1.0.
 */
class ProgressRequestBody(
    private val delegate: RequestBody,
    private val onProgress: (Double) -> Unit,
) : RequestBody() {
    override fun contentType(): MediaType? = delegate.contentType()

    override fun contentLength(): Long = delegate.contentLength()

    override fun writeTo(sink: BufferedSink) {
        val total = contentLength()
        var written = 0L
        val counting = object : ForwardingSink(sink) {
            override fun write(source: Buffer, byteCount: Long) {
                super.write(source, byteCount)
                written += byteCount
                // An unknown length (-1) or zero length sends no progress. For example, 250 of
                // 1000 bytes reports 0.25.
                if (total > 0) onProgress(written.toDouble() / total)
            }
        }.buffer()
        delegate.writeTo(counting)
        // The buffer in front of the counting sink holds the last bytes until this flush, which
        // pushes them through so they are counted.
        counting.flush()
    }
}

/*
 * Keeps downloaded media in a size-capped folder under the app's cache directory, with each file
 * named by a key built by key(). Callers build a key, then either look up an existing entry with
 * cachedFile or fetch one through getOrDownload or getOrDownloadImage, which both use
 * getOrDownloadInternal. A usable cached file is returned at once; otherwise one coroutine
 * downloads to a temporary file while other callers with the same key wait on a shared deferred in
 * inFlight. Each hit and each finished download refreshes the file's modification time, which trim
 * uses as least-recently-used order.
 */
package com.qualazo.sharedcloudalbum.core

import android.content.Context
import android.graphics.BitmapFactory
import java.io.File
import java.security.MessageDigest
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

object MediaDiskCache {
    private const val DIRECTORY_NAME = "SharedCloudAlbumMediaCache"
    /**
     * 5_368_709_120 bytes is 5 × 1024³ (5 GiB); trim deletes files only while the finished entries
     * together exceed it.
     */
    const val CACHE_LIMIT_BYTES = 5_368_709_120L

    private val client = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .build()

    /**
     * Maps a normalized key to the result of the download now running for it; an entry lives only
     * while its owning call runs.
     */
    private val inFlight = ConcurrentHashMap<String, CompletableDeferred<File?>>()

    fun initialize(context: Context) {
        trim(cacheDirectory(context))
    }

    /**
     * Uses md5 directly when, trimmed and lowercased, it is 32 hex digits; otherwise hashes url,
     * or the cleaned md5 when url is null or empty. Example: md5 " ABCD…" (32 hex) with spec ""
     * gives "abcd…-origin".
     */
    fun key(md5: String?, url: String?, spec: String): String {
        val sourceMd5 = (md5 ?: "").trim().lowercase(Locale.ROOT)
        val hash = if (sourceMd5.matches(Regex("[a-f0-9]{32}"))) {
            sourceMd5
        } else {
            digest(url.orEmpty().ifEmpty { sourceMd5 })
        }
        // The key is only accepted by normalizeKey if the variant uses letters, digits, '_' or '-'
        // and the whole key stays within 128 characters; otherwise lookups and downloads return
        // null.
        val variant = spec.trim().lowercase(Locale.ROOT).ifEmpty { "origin" }
        return "$hash-$variant"
    }

    suspend fun getOrDownloadImage(
        context: Context,
        url: String,
        key: String
    ): File? = getOrDownloadInternal(context, url, key, validateImage = true)

    /**
     * Throws IllegalArgumentException whenever the internal call yields null: blank url, rejected
     * key, HTTP failure or any caught exception.
     */
    suspend fun getOrDownload(
        context: Context,
        url: String,
        key: String,
        suffix: String,
        onProgress: suspend (Int, Int) -> Unit = { _, _ -> }
    ): File = getOrDownloadInternal(
        context = context,
        url = url,
        key = key,
        validateImage = false,
        onProgress = onProgress
    ) ?: throw IllegalArgumentException("媒体加载失败")

    fun cachedFile(context: Context, key: String, suffix: String = ""): File? {
        val target = targetFile(context, key) ?: return null
        if (target.isFile && target.length() > 0L) {
            // Touching the file marks it recently used, so trim deletes it later than untouched
            // entries.
            target.setLastModified(System.currentTimeMillis())
            return target
        }
        return null
    }

    fun remove(context: Context, key: String) {
        targetFile(context, key)?.delete()
    }

    private suspend fun getOrDownloadInternal(
        context: Context,
        url: String,
        key: String,
        validateImage: Boolean,
        onProgress: suspend (Int, Int) -> Unit = { _, _ -> }
    ): File? {
        if (url.isBlank()) return null
        val cacheKey = normalizeKey(key) ?: return null
        val directory = cacheDirectory(context)
        val target = File(directory, cacheKey)
        if (target.isFile && target.length() > 0L) {
            // A cached image that no longer decodes is deleted and fetched again; non-image
            // requests accept any non-empty file.
            if (!validateImage || isImage(target)) {
                target.setLastModified(System.currentTimeMillis())
                onProgress(0, 100)
                return target
            }
            target.delete()
        }

        // Concurrent requests for the same key share one download.
        val mine = CompletableDeferred<File?>()
        val existing = inFlight.putIfAbsent(cacheKey, mine)
        // Waiting callers receive the owner's result but none of its progress callbacks.
        if (existing != null) return existing.await()

        try {
            val result = withContext(Dispatchers.IO) {
                // The nanoTime part keeps parallel temporary files apart, and the .download ending
                // keeps trim from counting or deleting a partial file.
                val temporary = File(directory, "$cacheKey.${System.nanoTime()}.download")
                try {
                    val request = Request.Builder().url(url).get().build()
                    client.newCall(request).execute().use { response ->
                        if (!response.isSuccessful) return@withContext null
                        val body = response.body ?: return@withContext null
                        // contentLength is -1 when unknown, so total becomes 0 and progress stays
                        // 0 until the final 100.
                        val total = body.contentLength().coerceAtLeast(0L)
                        var downloaded = 0L
                        temporary.outputStream().use { output ->
                            body.byteStream().use { input ->
                                val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                                while (true) {
                                    val read = input.read(buffer)
                                    if (read < 0) break
                                    output.write(buffer, 0, read)
                                    downloaded += read
                                    // Example: 1500 of 2000 bytes gives 75; the cap at 99 reserves
                                    // 100 for after the file is in place and checked.
                                    val progress = if (total > 0L) {
                                        (downloaded * 100 / total).toInt().coerceIn(0, 99)
                                    } else {
                                        0
                                    }
                                    onProgress(0, progress)
                                }
                            }
                        }
                        // When renaming fails, copying over the target and deleting the temporary
                        // file still leaves the data at the final path.
                        if (!temporary.renameTo(target)) {
                            temporary.copyTo(target, overwrite = true)
                            temporary.delete()
                        }
                        if (validateImage && !isImage(target)) {
                            target.delete()
                            return@withContext null
                        }
                        target.setLastModified(System.currentTimeMillis())
                        // Trimming after each completed download keeps the folder near the limit
                        // without a separate cleanup pass.
                        trim(directory)
                        onProgress(0, 100)
                        target
                    }
                } catch (e: Exception) {
                    // Any network, write or copy error discards the partial temporary file and
                    // reports null.
                    temporary.delete()
                    null
                }
            }
            mine.complete(result)
            return result
        } finally {
            // Removing by key and value drops only this call's entry; completing with null if an
            // exception escaped first keeps waiters from hanging.
            inFlight.remove(cacheKey, mine)
            if (!mine.isCompleted) mine.complete(null)
        }
    }

    private fun cacheDirectory(context: Context): File {
        val directory = File(context.applicationContext.cacheDir, DIRECTORY_NAME)
        if (!directory.exists()) directory.mkdirs()
        return directory
    }

    private fun targetFile(context: Context, key: String): File? {
        val cacheKey = normalizeKey(key) ?: return null
        return File(cacheDirectory(context), cacheKey)
    }

    private fun normalizeKey(key: String): String? {
        val normalized = key.trim().lowercase(Locale.ROOT)
        return normalized.takeIf { it.matches(Regex("^[a-z0-9][a-z0-9_-]{0,127}$")) }
    }

    private fun isImage(file: File): Boolean {
        // inJustDecodeBounds reads only the header; outWidth and outHeight stay at -1 when the
        // file cannot be decoded.
        val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(file.absolutePath, options)
        return options.outWidth > 0 && options.outHeight > 0
    }

    // Deletes the least recently used files until the cache fits the size limit.
    private fun trim(directory: File) {
        // Locking the object keeps concurrent trims from deleting against separate running totals.
        synchronized(this) {
            var files = directory.listFiles()
                ?.filter { it.isFile && !it.name.endsWith(".download") }
                .orEmpty()
            var total = files.sumOf { it.length() }
            if (total <= CACHE_LIMIT_BYTES) return
            // Oldest modification time goes first, and total drops only when a delete succeeds.
            // Example: 5.2 GiB total with oldest files of 150 MiB and 100 MiB deletes both, ending
            // at 4.95 GiB.
            files.sortedBy { it.lastModified() }.forEach { file ->
                if (total <= CACHE_LIMIT_BYTES) return
                val length = file.length()
                if (file.delete()) total -= length
            }
        }
    }

    private fun digest(value: String): String {
        val digest = MessageDigest.getInstance("MD5").digest(value.toByteArray(Charsets.UTF_8))
        // Yields 32 lowercase hex characters, the same shape key() accepts as a ready md5.
        return digest.joinToString("") { "%02x".format(it) }
    }
}

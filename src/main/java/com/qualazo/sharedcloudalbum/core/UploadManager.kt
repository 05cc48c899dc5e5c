/*
 * Runs one background upload per album code. Each picked photo or video is copied into the app
 * cache, handed to CloudAlbumService.uploadMedia, and the copy is then deleted. Progress is kept
 * in the observable uploads map, keyed by album code. enqueue seeds each entry, run replaces it
 * with updated copies after every step, and cancel, cancelAll or finish remove it. Before each
 * state write, the loop checks that the album's entry still exists and returns once it is gone,
 * which is how a cancel takes effect between steps.
 */
package com.qualazo.sharedcloudalbum.core

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.webkit.MimeTypeMap
import android.widget.Toast
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateMap
import java.io.File
import java.util.Locale
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

object UploadManager {

    /**
     * One user selection. displayName and mimeType may be null, and are then filled in from each
     * other or from the isVideo defaults.
     */
    data class PickedMedia(
        val uri: Uri,
        val isVideo: Boolean,
        val displayName: String?,
        val mimeType: String?,
    )

    /**
     * An item starts PENDING, becomes UPLOADING on its turn and ends COMPLETED or FAILED. A cancel
     * leaves the remaining items as they are.
     */
    enum class UploadState { PENDING, UPLOADING, COMPLETED, FAILED }

    data class UploadItem(
        val id: Int,
        val progress: Double,
        val thumbnail: Bitmap?,
        val isVideo: Boolean,
        val uploadHost: String?,
        val state: UploadState,
    ) {
        /**
         * Keeps only the first label of the host, e.g. " files12.example.net/path " gives
         * "files12". A blank result becomes null.
         */
        val uploadServerName: String?
            get() {
                val host = uploadHost ?: return null
                return host.trim().substringBefore('/').substringBefore('.').ifEmpty { null }
            }

        /**
         * Strips the five-letter "files" prefix, ignoring case, so "Files12" gives "12". Any other
         * name, or "files" alone, gives null.
         */
        val machineID: String?
            get() {
                val server = uploadServerName ?: return null
                return if (server.startsWith("files", ignoreCase = true)) {
                    server.drop(5).ifEmpty { null }
                } else {
                    null
                }
            }
    }

    /**
     * completed counts items that have ended, whether they succeeded or failed. currentProgress is
     * the 0 to 1 fraction of the item in progress.
     */
    data class AlbumUpload(
        val total: Int,
        val completed: Int,
        val currentProgress: Double,
        val currentThumbnail: Bitmap?,
        val currentIsVideo: Boolean,
        val items: List<UploadItem> = emptyList(),
    ) {
        /**
         * With completed 1 and currentProgress 0.5 out of total 4, this gives 1.5 / 4 = 0.375. A
         * zero total gives 0.
         */
        val overall: Double
            get() = if (total <= 0) 0.0 else ((completed + currentProgress) / total).coerceIn(0.0, 1.0)

        /**
         * One-based position of the item in progress, capped at total. With 4 of 4 completed it
         * stays 4, and a zero total shows 1.
         */
        val displayIndex: Int
            get() = minOf(completed + 1, maxOf(total, 1))
    }

    /**
     * An entry exists only while an album's upload runs, and isUploading relies on this.
     */
    val uploads: SnapshotStateMap<String, AlbumUpload> = mutableStateMapOf()
    var lastError by mutableStateOf<String?>(null)

    /**
     * SupervisorJob keeps one album's failure from cancelling the others. Main runs the loop, and
     * so its state writes and Toast, on the main thread, while file work is switched to IO
     * explicitly.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private val tasks = HashMap<String, Job>()

    fun upload(albumCode: String): AlbumUpload? = uploads[albumCode]
    fun isUploading(albumCode: String): Boolean = uploads.containsKey(albumCode)

    /**
     * The loop notices either the cancellation or the missing entry and returns without calling
     * finish, so the refresh events are posted here instead.
     */
    fun cancel(albumCode: String) {
        tasks[albumCode]?.cancel()
        tasks.remove(albumCode)
        uploads.remove(albumCode)
        AppEvents.post(AppEvents.Event.AlbumListNeedsRefresh)
        AppEvents.post(AppEvents.Event.AlbumMediaNeedsRefresh(albumCode))
    }

    /**
     * Unlike cancel, this posts no refresh events, and it also clears lastError.
     */
    fun cancelAll() {
        tasks.values.forEach(Job::cancel)
        tasks.clear()
        uploads.clear()
        lastError = null
    }

    fun enqueue(
        context: Context,
        items: List<PickedMedia>,
        albumCode: String,
        token: String,
        userID: String = "",
    ) {
        // An empty list, or an album that already has a running task, is ignored silently.
        if (items.isEmpty() || tasks.containsKey(albumCode)) return

        // The entry is seeded before launch so that isUploading is true at once. Item ids are list
        // positions, which run uses to match its updates by index.
        uploads[albumCode] = AlbumUpload(
            total = items.size,
            completed = 0,
            currentProgress = 0.0,
            currentThumbnail = null,
            currentIsVideo = false,
            items = items.mapIndexed { index, item ->
                UploadItem(index, 0.0, null, item.isVideo, null, UploadState.PENDING)
            },
        )

        val appContext = context.applicationContext
        tasks[albumCode] = scope.launch {
            run(appContext, items, albumCode, token, userID)
        }
    }

    private suspend fun run(
        context: Context,
        items: List<PickedMedia>,
        albumCode: String,
        token: String,
        userID: String,
    ) {
        var duplicateCount = 0
        val errors = mutableListOf<String>()

        // Items are uploaded one at a time in list order. A failed item is recorded and the loop
        // moves on, but cancellation or a removed entry ends the whole run.
        items.forEachIndexed { index, item ->
            try {
                // Because forEachIndexed is inline, this return leaves run itself and skips
                // finish. The entry is absent only after cancel or cancelAll, which have already
                // cleaned up.
                uploads[albumCode] ?: return
                uploads[albumCode]?.let { upload ->
                    uploads[albumCode] = upload.copy(
                        currentProgress = 0.0,
                        currentIsVideo = item.isVideo,
                        items = upload.items.mapIndexed { itemIndex, uploadItem ->
                            if (itemIndex == index) {
                                uploadItem.copy(progress = 0.0, isVideo = item.isVideo, state = UploadState.UPLOADING)
                            } else {
                                uploadItem
                            }
                        },
                    )
                }

                // Assigned inside the IO block so the copy stays reachable from the catch even
                // when withContext throws instead of returning it.
                var copied: PickedFile? = null
                val temporaryFile = try {
                    withContext(Dispatchers.IO) {
                        copyToTemporaryFile(context, item).also { copied = it }
                    }
                } catch (error: CancellationException) {
                    // A cancel during the copy drops the finished copy, since the try below is
                    // never reached.
                    copied?.file?.delete()
                    throw error
                }
                // The temporary copy is removed whether the upload succeeds, fails or stops early.
                try {
                    val thumbnail = if (item.isVideo) {
                        null
                    } else {
                        // A decode failure gives a null thumbnail rather than failing the item.
                        withContext(Dispatchers.IO) { thumbnail(temporaryFile.file) }
                    }
                    uploads[albumCode] ?: return
                    uploads[albumCode]?.let { upload ->
                        uploads[albumCode] = upload.copy(
                            currentThumbnail = thumbnail,
                            items = upload.items.mapIndexed { itemIndex, uploadItem ->
                                if (itemIndex == index) uploadItem.copy(thumbnail = thumbnail) else uploadItem
                            },
                        )
                    }

                    val (fileName, mimeType) = fileInfo(item, index, temporaryFile.extension)
                    val result = CloudAlbumService.uploadMedia(
                        token = token,
                        albumCode = albumCode,
                        fileName = fileName,
                        mimeType = mimeType,
                        file = temporaryFile.file,
                        fileSize = temporaryFile.file.length(),
                        userID = userID,
                        onProgress = { progress ->
                            scope.launch {
                                // Progress callbacks are posted to the main scope, so a late one
                                // that finds the entry gone is dropped.
                                val upload = uploads[albumCode] ?: return@launch
                                uploads[albumCode] = upload.copy(
                                    currentProgress = progress,
                                    items = upload.items.mapIndexed { itemIndex, uploadItem ->
                                        if (itemIndex == index) uploadItem.copy(progress = progress) else uploadItem
                                    },
                                )
                            }
                        },
                        onUploadServer = { host ->
                            uploads[albumCode]?.let { upload ->
                                uploads[albumCode] = upload.copy(
                                    items = upload.items.mapIndexed { itemIndex, uploadItem ->
                                        if (itemIndex == index) uploadItem.copy(uploadHost = host) else uploadItem
                                    },
                                )
                            }
                        },
                    )
                    // Returning here after a cancel still runs the finally below, so the temporary
                    // copy is deleted.
                    uploads[albumCode] ?: return
                    uploads[albumCode]?.let { upload ->
                        uploads[albumCode] = upload.copy(
                            currentProgress = 1.0,
                            items = upload.items.mapIndexed { itemIndex, uploadItem ->
                                if (itemIndex == index) uploadItem.copy(progress = 1.0, state = UploadState.COMPLETED) else uploadItem
                            },
                        )
                    }
                    // Duplicates still count as completed; they are only tallied for the notice
                    // shown at the end.
                    if (result.duplicate) duplicateCount += 1
                } finally {
                    temporaryFile.file.delete()
                }
            } catch (error: CancellationException) {
                return
            } catch (error: Exception) {
                // The message uses the one-based item number, with a fixed fallback text when the
                // exception has none.
                errors += "第${index + 1}项：${error.message ?: "无法读取或上传"}"
                uploads[albumCode]?.let { upload ->
                    uploads[albumCode] = upload.copy(
                        items = upload.items.mapIndexed { itemIndex, uploadItem ->
                            if (itemIndex == index) uploadItem.copy(state = UploadState.FAILED) else uploadItem
                        },
                    )
                }
                // Continue with the remaining files.
            }

            // Runs after success and failure alike, so completed advances by one per attempted
            // item. A missing entry stops the run here.
            uploads[albumCode]?.let { upload ->
                uploads[albumCode] = upload.copy(
                    completed = upload.completed + 1,
                    currentProgress = 0.0,
                )
            } ?: return
        }

        // Only the first three messages are kept, followed by a line counting the rest. Five
        // failures give three lines plus a count of two.
        if (errors.isNotEmpty()) {
            lastError = errors.take(3).joinToString("\n") +
                if (errors.size > 3) "\n另有${errors.size - 3}项失败" else ""
        }
        if (duplicateCount > 0) {
            Toast.makeText(context, "存在${duplicateCount}个重复的照片，已经自动过滤。", Toast.LENGTH_LONG).show()
        }
        // Reached only when every item has been attempted, and it clears the same state that
        // cancel does.
        finish(albumCode)
    }

    private fun finish(albumCode: String) {
        uploads.remove(albumCode)
        tasks.remove(albumCode)
        AppEvents.post(AppEvents.Event.AlbumListNeedsRefresh)
        AppEvents.post(AppEvents.Event.AlbumMediaNeedsRefresh(albumCode))
    }

    private data class PickedFile(val file: File, val extension: String)

    /**
     * Copies the content URI into a uniquely named cache file, so the upload reads a plain file of
     * known length.
     */
    private fun copyToTemporaryFile(context: Context, item: PickedMedia): PickedFile {
        val resolver = context.contentResolver
        /**
         * "IMG_1.JPEG" gives "jpeg". A null name or a name without a dot gives an empty string.
         */
        var extension = item.displayName
            ?.substringAfterLast('.', "")
            ?.lowercase(Locale.ROOT)
            .orEmpty()
        if (extension.isEmpty()) {
            // Falls back to the MIME type, e.g. "image/png" gives "png". An unknown or missing
            // type leaves the file without a suffix.
            extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(item.mimeType.orEmpty()).orEmpty()
        }
        val file = File(context.cacheDir, "share-album-upload-${UUID.randomUUID()}${if (extension.isNotEmpty()) ".$extension" else ""}")
        try {
            // requireNotNull turns a null stream into an exception, which the catch below handles
            // like any other read failure.
            resolver.openInputStream(item.uri).use { input ->
                requireNotNull(input) { "无法读取所选照片或视频" }
                file.outputStream().use { output -> input.copyTo(output) }
            }
        } catch (error: Exception) {
            // A copy that fails partway is removed here, since the caller never gets the file.
            file.delete()
            throw error
        }
        return PickedFile(file, extension)
    }

    /**
     * Reads only the bounds first, then decodes once at a power-of-two sample size. Any exception
     * yields null.
     */
    private fun thumbnail(file: File, maxPixel: Int = 240): Bitmap? {
        return try {
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeFile(file.path, bounds)
            var sample = 1
            val largest = maxOf(bounds.outWidth, bounds.outHeight)
            // Doubles while the halved side still reaches maxPixel. A 1000-pixel side with 240
            // gives sample 4, about 250 pixels. A non-positive size leaves sample at 1.
            while (largest / (sample * 2) >= maxPixel) sample *= 2
            val options = BitmapFactory.Options().apply { inSampleSize = sample }
            BitmapFactory.decodeFile(file.path, options)
        } catch (error: Exception) {
            null
        }
    }

    private fun fileInfo(item: PickedMedia, index: Int, originalExtension: String): Pair<String, String> {
        // An empty extension falls back to mp4 for videos and jpg for photos.
        val extension = originalExtension.ifEmpty { if (item.isVideo) "mp4" else "jpg" }
        // The picker's type wins. Otherwise it is looked up from the extension, and only then does
        // the photo or video default apply.
        val mimeType = item.mimeType
            ?: MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension)
            ?: if (item.isVideo) "video/mp4" else "image/jpeg"
        // Built from the Unix time in seconds and the list index, e.g. upload_<seconds>_2.jpg. The
        // index keeps names distinct within one run even inside the same second.
        return "upload_${System.currentTimeMillis() / 1000}_$index.$extension" to mimeType
    }
}

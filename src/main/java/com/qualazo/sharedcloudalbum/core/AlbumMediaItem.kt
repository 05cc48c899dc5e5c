/*
 * Turns an ApiMedia record into a display-ready album item by building absolute URLs, formatting
 * video duration and file size into text, and copying the other fields as they are. The secondary
 * constructor calls the companion helpers, which are also usable on their own. Only imgDesc is
 * mutable.
 */
package com.qualazo.sharedcloudalbum.core

import java.util.Locale

data class AlbumMediaItem(
    val id: Int,
    val albumCode: String,
    val imgCode: String,
    val resourceMd5: String,
    val thumbnailUrl: String?,
    val smallImageUrl: String?,
    val originalDownloadUrl: String?,
    val isVideo: Boolean,
    val duration: String?,
    val sizeText: String,
    val width: Int,
    val height: Int,
    val filename: String,
    var imgDesc: String,
    val createdAt: Int,
    val uploaderName: String,
    val uploaderRole: String,
    val uploaderUserId: Int,
    val albumRank: Int,
    val isPinned: Boolean,
) {
    /**
     * The thumbnail falls back to the original image when there is no small image, and the
     * download link falls back the same way. Duration text is produced only for videos; other
     * items get null.
     */
    constructor(media: ApiMedia) : this(
        id = media.id,
        albumCode = media.albumCode,
        imgCode = media.imgCode,
        resourceMd5 = media.resourceMd5,
        thumbnailUrl = makeUrl(media.smallImg.ifEmpty { media.originImg }),
        smallImageUrl = makeUrl(media.smallImg),
        originalDownloadUrl = makeUrl(media.downloadUrl.ifEmpty { media.originImg }),
        isVideo = media.isVideo,
        duration = if (media.isVideo) formatDuration(media.duration) else null,
        sizeText = formatSize(media.size),
        width = media.width,
        height = media.height,
        filename = media.filename,
        imgDesc = media.imgDesc,
        createdAt = media.createdAt,
        uploaderName = media.uploaderName,
        uploaderRole = media.uploaderRole,
        uploaderUserId = media.userId,
        albumRank = media.albumRank,
        isPinned = media.isPinned,
    )

    companion object {
        // Blank input yields null; a missing scheme defaults to https.
        fun makeUrl(rawUrl: String): String? {
            // Trimming first means whitespace-only input also returns null.
            val url = rawUrl.trim()
            if (url.isEmpty()) {
                return null
            }
            return if (url.startsWith("http://") || url.startsWith("https://")) url else "https://$url"
        }

        // Minutes are not wrapped into hours: 125 gives "02:05" and 3700 gives "61:40".
        fun formatDuration(seconds: Int): String {
            val m = seconds / 60
            val s = seconds % 60
            return String.format(Locale.US, "%02d:%02d", m, s)
        }

        // Zero or negative sizes give an empty string. From 1048576 bytes up, the size is shown in
        // MB with two decimals, so 1572864 gives "1.50MB". Below that it is shown in whole KB, so
        // 2048 gives "2KB" and 300 gives "0KB".
        fun formatSize(bytes: Int): String {
            if (bytes <= 0) {
                return ""
            }
            val mb = bytes / 1048576.0
            if (mb >= 1) {
                return String.format(Locale.US, "%.2fMB", mb)
            }
            val kb = bytes / 1024.0
            return String.format(Locale.US, "%.0fKB", kb)
        }
    }
}

/*
 * Builds an ApiMedia from one JSON media record, accepting several alternative key names for
 * thumbnails, timestamps and uploader details. Absent values become empty strings or zero, and a
 * derived flag decides whether the item is a video.
 */
package com.qualazo.sharedcloudalbum.core

import java.util.Locale
import kotlin.math.round

import org.json.JSONObject

data class ApiMedia(
    val id: Int,
    val albumCode: String,
    val imgCode: String,
    val userId: Int,
    val filename: String,
    val resourceMd5: String,
    var imgDesc: String,
    var type: Int,
    var size: Int,
    var fileType: String,
    var width: Int,
    var height: Int,
    var duration: Int,
    var albumRank: Int,
    var isPinned: Boolean,
    var smallImg: String,
    var originImg: String,
    var downloadUrl: String,
    val createdAt: Int,
    val uploaderName: String,
    val uploaderRole: String
) {
    /**
     * Any one test suffices: type 2, a file type containing "video" in any case, or a positive
     * duration with a non-empty file type unless type is 1. For example, type 0, "mp4", duration
     * 12 is a video, but type 1 with the same values is not.
     */
    val isVideo: Boolean get() = type == 2 || fileType.lowercase(Locale.ROOT).contains("video") || (duration > 0 && fileType.isNotEmpty() && type != 1)

    companion object {
        fun from(c: JSONObject): ApiMedia {
            // Falling back to an empty object lets the uploader lookups below yield blanks instead
            // of failing.
            val uploader = c.optJSONObject("img_user") ?: c.optJSONObject("user_info") ?: c.optJSONObject("uploader") ?: JSONObject()
            // The raw text is parsed only when flexInt returns null for "duration", as with
            // "1:05".
            val durationRaw = flexString(c, "duration").orEmpty()
            return ApiMedia(
                id = flexInt(c, "id") ?: 0,
                albumCode = flexString(c, "album_code").orEmpty(),
                imgCode = flexString(c, "img_code").orEmpty(),
                userId = flexInt(c, "user_id") ?: 0,
                filename = flexString(c, "filename").orEmpty(),
                resourceMd5 = flexString(c, "resource_md5").orEmpty(),
                imgDesc = flexString(c, "img_desc").orEmpty(),
                type = flexInt(c, "type") ?: 0,
                size = flexInt(c, "size") ?: 0,
                fileType = flexString(c, "file_type").orEmpty(),
                width = flexInt(c, "width") ?: 0,
                height = flexInt(c, "height") ?: 0,
                duration = flexInt(c, "duration") ?: parseDurationSeconds(durationRaw),
                albumRank = flexInt(c, "album_rank") ?: 0,
                isPinned = c.optBoolean("is_pinned", false) || (flexInt(c, "is_pinned") ?: 0) == 1,
                smallImg = firstNonBlankString(c, "small_img", "video_preview_url", "videoPreviewUrl", "thumbnail", "thumbnail_url", "thumb_img", "poster", "poster_url"),
                originImg = flexString(c, "origin_img").orEmpty(),
                downloadUrl = flexString(c, "download_url").orEmpty(),
                createdAt = flexInt(c, "c_t") ?: flexInt(c, "created_at") ?: flexInt(c, "create_time") ?: 0,
                uploaderName = firstNonBlankString(c, "img_user_name", "user_name", "uploader_name").ifEmpty { firstNonBlankString(uploader, "name", "user_name") },
                uploaderRole = firstNonBlankString(c, "img_user_role", "user_role", "uploader_role").ifEmpty { flexString(uploader, "role") ?: "" }
            )
        }

        // Whitespace-only values are skipped like missing ones, and the result is empty when no
        // key matches.
        private fun firstNonBlankString(source: JSONObject, vararg keys: String): String {
            for (key in keys) {
                val value = flexString(source, key)
                if (!value.isNullOrBlank()) return value
            }
            return ""
        }

        // Accepts plain seconds or colon-separated parts such as "m:ss" or "h:mm:ss"
        private fun parseDurationSeconds(value: String): Int {
            val trimmed = value.trim()
            if (trimmed.isEmpty()) return 0
            // A plain number is rounded, so "12.6" gives 13.
            trimmed.toDoubleOrNull()?.let { return round(it).toInt() }
            // Each part shifts the total by 60: "1:02:05" gives ((1*60)+2)*60+5 = 3725, and an
            // unparseable part counts as 0.
            return trimmed.split(":").fold(0) { acc, part -> acc * 60 + round(part.toDoubleOrNull() ?: 0.0).toInt() }
        }
    }
}

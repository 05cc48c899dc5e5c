/*
 * Describes a stored upload, read from a JSON object field by field, with a fallback for each
 * field.
 */
package com.qualazo.sharedcloudalbum.core

import org.json.JSONObject

data class ApiStorageUploadResult(
    val md5: String,
    val fileSize: Int,
    val fileType: String,
    val type: Int,
    val category: String,
    val width: Int,
    val height: Int,
    val duration: String,
    val path: String,
) {
    companion object {
        /**
         * Each null field falls back to an empty string or zero, except type, which falls back to
         * 9. Duration stays text rather than a number.
         */
        fun from(c: JSONObject) = ApiStorageUploadResult(
            md5 = c.flexString("md5") ?: "",
            fileSize = c.flexInt("file_size") ?: 0,
            fileType = c.flexString("file_type") ?: "",
            type = c.flexInt("type") ?: 9,
            category = c.flexString("category") ?: "",
            width = c.flexInt("width") ?: 0,
            height = c.flexInt("height") ?: 0,
            duration = c.flexString("duration") ?: "",
            path = c.flexString("path") ?: "",
        )
    }
}

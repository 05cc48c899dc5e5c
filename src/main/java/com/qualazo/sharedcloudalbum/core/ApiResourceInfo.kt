/*
 * Builds a photo resource record from one JSON object, reading each of its ten keys through
 * flexString or flexInt.
 */
package com.qualazo.sharedcloudalbum.core

import org.json.JSONObject

/** 照片资源信息 */
data class ApiResourceInfo(
    val md5: String,
    val smallImg: String,
    val originImg: String,
    val downloadUrl: String,
    val type: Int,
    val fileType: String,
    val width: Int,
    val height: Int,
    val size: Int,
    val duration: String
) {
    companion object {
        /**
         * Numeric fields fall back to 0 and text fields to an empty string, so a width or height
         * of 0 may mean the key was missing. Duration is kept as a string rather than a number.
         */
        fun from(c: JSONObject) = ApiResourceInfo(
            md5 = c.flexString("md5") ?: "",
            smallImg = c.flexString("small_img") ?: "",
            originImg = c.flexString("origin_img") ?: "",
            downloadUrl = c.flexString("download_url") ?: "",
            type = c.flexInt("type") ?: 0,
            fileType = c.flexString("file_type") ?: "",
            width = c.flexInt("width") ?: 0,
            height = c.flexInt("height") ?: 0,
            size = c.flexInt("size") ?: 0,
            duration = c.flexString("duration") ?: ""
        )
    }
}

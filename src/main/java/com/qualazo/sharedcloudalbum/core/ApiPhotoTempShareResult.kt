/*
 * Turns one JSON object from the temporary photo share response into an immutable value.
 */
package com.qualazo.sharedcloudalbum.core

import org.json.JSONObject

/**
 * 照片临时分享接口返回的数据
 * 字段：{ unique_id, share_url, photo_count, expire_time }
 */
data class ApiPhotoTempShareResult(
    val uniqueId: String,
    val shareUrl: String,
    val photoCount: Int,
    val expireTime: Int
) {
    companion object {
        /**
         * A null from flexString or flexInt becomes an empty string or 0, so an absent expire_time
         * cannot be told apart from a literal 0.
         */
        fun from(c: JSONObject) = ApiPhotoTempShareResult(
            uniqueId    = c.flexString("unique_id")   ?: "",
            shareUrl    = c.flexString("share_url")   ?: "",
            photoCount  = c.flexInt("photo_count")    ?: 0,
            expireTime  = c.flexInt("expire_time")    ?: 0
        )
    }
}

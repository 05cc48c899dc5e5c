/*
 * Holds one album's metadata and builds it from a JSON object, where the companion factory turns
 * each snake_case key into a non-null field, using a fixed default whenever the lookup yields
 * null.
 */
package com.qualazo.sharedcloudalbum.core

import org.json.JSONObject

/**
 * Every field is non-null, so callers never check for absence; a missing value shows up only as an
 * empty string or the default chosen in from.
 */
data class ApiAlbumInfo(
    val albumCode: String,
    val name: String,
    val albumType: Int,
    val ownerUserId: Int,
    val coverImg: String,
    val viewAlbum: String,
    val status: Int,
    val userNum: Int,
    val imgNum: Int,
    val videoNum: Int,
    val albumNum: Int,
    val shareNum: Int,
    val role: String,
    val albumNotice: String,
    val fatherCode: String,
    val updatedAt: Int,
    val shareSet: Int,
    val downloadSet: Int,
    val filenameMode: Int,
    val orderType: Int,
    val pendingNum: Int
) {
    companion object {
        /**
         * Most defaults are 0 or empty, except albumType 2, downloadSet 1 and orderType 1.
         * pendingNum tries three keys in order and stops at the first non-null one, so if
         * "pendingnum" is null and "pending_num" gives 3, the result is 3.
         */
        fun from(c: JSONObject): ApiAlbumInfo = ApiAlbumInfo(
            albumCode = c.flexString("album_code").orEmpty(),
            name = c.flexString("name").orEmpty(),
            albumType = c.flexInt("album_type") ?: 2,
            ownerUserId = c.flexInt("owner_user_id") ?: 0,
            coverImg = c.flexString("cover_img").orEmpty(),
            viewAlbum = c.flexString("view_album").orEmpty(),
            status = c.flexInt("status") ?: 0,
            userNum = c.flexInt("user_num") ?: 0,
            imgNum = c.flexInt("img_num") ?: 0,
            videoNum = c.flexInt("video_num") ?: 0,
            albumNum = c.flexInt("album_num") ?: 0,
            shareNum = c.flexInt("share_num") ?: 0,
            role = c.flexString("role").orEmpty(),
            albumNotice = c.flexString("album_notice").orEmpty(),
            fatherCode = c.flexString("father_code").orEmpty(),
            updatedAt = c.flexInt("u_t") ?: 0,
            shareSet = c.flexInt("share_set") ?: 0,
            downloadSet = c.flexInt("download_set") ?: 1,
            filenameMode = c.flexInt("filename_mode") ?: 0,
            orderType = c.flexInt("order_type") ?: 1,
            pendingNum = c.flexInt("pendingnum")
                ?: c.flexInt("pending_num")
                ?: c.flexInt("pending_join_request_count")
                ?: 0
        )
    }
}

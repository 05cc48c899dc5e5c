/*
 * Builds one album list entry from a JSON object, and fills each absent or unreadable field with a
 * fixed default instead of failing. Numeric fields default to 0, except album type (2) and index
 * visibility and status (1). String fields default to empty, except view_album, which defaults to
 * "1". The cover thumbnail URL is never read from JSON and stays empty unless the caller passes it
 * to the constructor.
 */
package com.qualazo.sharedcloudalbum.core

import org.json.JSONObject

data class ApiAlbumListItem(
    val numericId: Int,
    val albumCode: String,
    val name: String,
    val albumType: Int,
    val role: String,
    val viewAlbum: String,
    val applyForJoin: String,
    val imgNum: Int,
    val userNum: Int,
    val videoNum: Int,
    val albumNum: Int,
    val shareNum: Int,
    val pendingNum: Int,
    val fatherCode: String,
    val albumRank: Int,
    val indexShow: Int,
    val status: Int,
    val updatedAt: Int,
    val coverImg: String,
    val coverThumbURL: String = ""
) {
    /**
     * The album code, not the numeric id, is the identity, so an entry parsed without album_code
     * has an empty id.
     */
    val id: String get() = albumCode

    companion object {
        /**
         * Every key is read through the flexInt and flexString extensions; a null result picks the
         * default written beside that field.
         */
        fun from(c: JSONObject): ApiAlbumListItem = ApiAlbumListItem(
            numericId = c.flexInt("id") ?: 0,
            albumCode = c.flexString("album_code").orEmpty(),
            name = c.flexString("name").orEmpty(),
            albumType = c.flexInt("album_type") ?: 2,
            role = c.flexString("role").orEmpty(),
            viewAlbum = c.flexString("view_album") ?: "1",
            applyForJoin = c.flexString("apply_for_join").orEmpty(),
            imgNum = c.flexInt("img_num") ?: 0,
            userNum = c.flexInt("user_num") ?: 0,
            videoNum = c.flexInt("video_num") ?: 0,
            albumNum = c.flexInt("album_num") ?: 0,
            shareNum = c.flexInt("share_num") ?: 0,
            // The pending count may arrive under any of these keys; the first one present wins.
            pendingNum = c.flexInt("pendingnum")
                ?: c.flexInt("pending_num")
                ?: c.flexInt("pending_join_request_count")
                ?: 0,
            fatherCode = c.flexString("father_code").orEmpty(),
            albumRank = c.flexInt("album_rank") ?: 0,
            indexShow = c.flexInt("index_show") ?: 1,
            status = c.flexInt("status") ?: 1,
            updatedAt = c.flexInt("u_t") ?: 0,
            coverImg = c.flexString("cover_img").orEmpty()
        )
    }
}

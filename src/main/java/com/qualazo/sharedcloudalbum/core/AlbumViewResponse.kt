/*
 * Builds an album view model from one JSON response object, tolerating missing or alternately
 * named keys. The companion's from maps nested arrays through each item type's own from, fills
 * absent counts from the parsed list sizes, and defaults absent statuses to empty strings.
 */
package com.qualazo.sharedcloudalbum.core

import org.json.JSONArray
import org.json.JSONObject

/**
 * mediaList, childAlbumList, total and pageInfo are var, so callers can replace them after
 * parsing; the other fields stay fixed.
 */
data class AlbumViewResponse(
    val albumInfo: ApiAlbumInfo?,
    var mediaList: List<ApiMedia>,
    var childAlbumList: List<ApiAlbumListItem>,
    var total: Int,
    val childCount: Int,
    var pageInfo: ApiPageInfo,
    val pendingJoinRequestCount: Int,
    val pendingJoinRequestList: List<ApiJoinRequest>,
    val hasPendingJoinRequestList: Boolean,
    val pendingUploadRequestCount: Int,
    val pendingUploadRequestList: List<ApiUploadPermissionRequest>,
    val myUploadPermissionRequestStatus: String,
    val myJoinRequestStatus: String
) {
    companion object {
        fun from(c: JSONObject): AlbumViewResponse {
            val mediaList = c.opt("media_list").asJsonArray().mapObjects(ApiMedia::from)
            // Child albums may come under any of several keys
            val childList = (c.opt("child_album_list") as? JSONArray ?: c.opt("album_list") as? JSONArray ?: c.opt("child_list")).asJsonArray().mapObjects(ApiAlbumListItem::from)
            // If total is missing and 20 media items arrive, total and the page info's third value
            // become 20, with page 1 and page_size 20; with no media, maxOf keeps page_size at 1
            // rather than 0. hasPendingJoinRequestList is true whenever either join list key
            // exists, even when empty, so presence stays distinct from emptiness.
            return AlbumViewResponse(
                albumInfo = c.optJSONObject("album_info")?.let(ApiAlbumInfo::from),
                mediaList = mediaList,
                childAlbumList = childList,
                total = c.flexInt("total") ?: mediaList.size,
                childCount = c.flexInt("child_count") ?: childList.size,
                pageInfo = ApiPageInfo(c.flexInt("page") ?: 1, c.flexInt("page_size") ?: maxOf(mediaList.size, 1), c.flexInt("total") ?: mediaList.size),
                pendingJoinRequestCount = c.flexInt("pending_join_request_count") ?: 0,
                pendingJoinRequestList = (c.opt("pending_join_request_list") ?: c.opt("join_request_list")).asJsonArray().mapObjects(ApiJoinRequest::from),
                hasPendingJoinRequestList = c.has("pending_join_request_list") || c.has("join_request_list"),
                pendingUploadRequestCount = c.flexInt("pending_upload_request_count") ?: 0,
                pendingUploadRequestList = c.opt("pending_upload_request_list").asJsonArray().mapObjects(ApiUploadPermissionRequest::from),
                myUploadPermissionRequestStatus = c.flexString("my_upload_permission_request_status") ?: "",
                myJoinRequestStatus = c.flexString("my_join_request_status") ?: ""
            )
        }
    }
}

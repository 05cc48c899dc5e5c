/*
 * Wraps the shared ApiClient's business calls for album data, turning JSON responses into album
 * list items, album info results and paged media. myAlbumList calls myAlbumPage repeatedly with a
 * page size of 50 until the page info reports no more pages or a page comes back empty. Album
 * pages are ordered by pin time, then by update time. Content pages get their resource URLs filled
 * before pinned media are sorted. Every call goes through the one client held in the companion
 * object.
 */
package com.qualazo.sharedcloudalbum.core

import org.json.JSONArray
import org.json.JSONObject

// Album list, movable album sets, album info and album content page lookups.
class CloudAlbumService {

    suspend fun myAlbumPage(token: String, page: Int, size: Int): PagedResult<ApiAlbumListItem> {
        val body = client.business("my_album_list", mapOf("token" to token, "page" to page, "size" to size))
        // Sorting happens per page, so a list built from several pages keeps page order rather
        // than one global pin order.
        val list = body.opt("list").asJsonArray().mapObjects { ApiAlbumListItem.from(it) }
            .sortedWith(compareByDescending<ApiAlbumListItem> { it.pinTime }.thenByDescending { it.updateTime })
            .let { fillAlbumCovers(it) }
        return PagedResult(list, pageInfo(body, page, size, list.size))
    }

    suspend fun myAlbumList(token: String, page: Int = 1): List<ApiAlbumListItem> {
        val result = mutableListOf<ApiAlbumListItem>()
        // Pages below 1 are clamped, so a call with page 0 starts at page 1.
        var currentPage = maxOf(1, page)
        while (true) {
            val pageResult = myAlbumPage(token, currentPage, 50)
            result += pageResult.list
            // The empty-list check ends the loop even if the server keeps reporting more pages,
            // which would otherwise request pages forever.
            if (!pageResult.pageInfo.hasMore || pageResult.list.isEmpty()) break
            currentPage += 1
        }
        return result
    }

    suspend fun movableAlbumSets(token: String, albumCode: String): List<ApiAlbumListItem> {
        val body = client.business("get_movable_album_sets", mapOf("token" to token, "album_code" to albumCode))
        return jsonArrayFrom(body, "movable_sets", "list").mapObjects { item ->
            // Album code "0" stands for the home page, which is not a real album set.
            if (item.flexString("album_code") == "0") {
                ApiAlbumListItem(0, "0", "首页", 1, "owner", "1", "", 0, 0, 0, 0, 0, 0, "", 0, 1, 1, 0, "")
            } else {
                ApiAlbumListItem.from(item)
            }
        }
    }

    private suspend fun fillAlbumCovers(albums: List<ApiAlbumListItem>): List<ApiAlbumListItem> = albums.map { album ->
        if (album.coverImg.startsWith("http://") || album.coverImg.startsWith("https://")) {
            album.copy(coverImg = album.coverImg)
        } else {
            album
        }
    }

    suspend fun albumInfo(token: String, albumCode: String, shareCode: String? = null, password: String? = null): AlbumInfoResult {
        val body = client.business(
            "album_info",
            mapOf("token" to token, "album_code" to albumCode, "share_code" to shareCode, "password" to password),
        )
        val info = body.optJSONObject("album_info")?.let { ApiAlbumInfo.from(it) }
        // This is true whenever either key is present, so an empty list sent by the server differs
        // from a list that was never sent.
        val hasJoinRequests = body.has("pending_join_request_list") || body.has("join_request_list")
        // pending_join_request_list is used only when it is a JSONArray; otherwise
        // join_request_list is read instead.
        val pendingJoinRequests = (body.opt("pending_join_request_list") as? JSONArray
            ?: body.opt("join_request_list")).asJsonArray().mapObjects { ApiJoinRequest.from(it) }
        // The pending join count falls back from the explicit count field to the album info's
        // pendingNum, then to the list size. For example, a response with no count field, no
        // album_info and three listed requests gives 3.
        return AlbumInfoResult(
            info = info,
            pendingJoinRequestCount = body.flexInt("pending_join_request_count") ?: info?.pendingNum
                ?: pendingJoinRequests.size,
            pendingJoinRequestList = pendingJoinRequests,
            hasPendingJoinRequestList = hasJoinRequests,
            pendingUploadPermissionRequestCount = body.flexInt("pending_upload_request_count") ?: 0,
            pendingUploadPermissionRequestList = body.opt("pending_upload_request_list").asJsonArray()
                .mapObjects { ApiUploadPermissionRequest.from(it) },
            myUploadPermissionRequestStatus = body.flexString("my_upload_permission_request_status").orEmpty(),
            myJoinRequestStatus = body.flexString("my_join_request_status").orEmpty(),
        )
    }

    suspend fun albumContentPage(token: String, albumCode: String, page: Int = 1, size: Int = 48, shareCode: String? = null, password: String? = null): PagedResult<ApiMedia> {
        val payload = albumContentPayload(token, albumCode, page, size, shareCode, password)
        // Resource URLs are filled before the pinned sort.
        return PagedResult(sortPinnedApiMedia(fillResourceUrls(payload.media)), payload.pageInfo)
    }

    companion object {
        private val client = ApiClient
    }
}

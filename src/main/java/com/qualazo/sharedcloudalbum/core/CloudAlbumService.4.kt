/*
 * Wraps the album actions of a backend API. Each public suspend method builds a parameter map,
 * sends it through the shared companion client under an action name, and then either ignores the
 * result or casts it to a JSONObject and parses it. albumView is the main read path: it makes two
 * calls in sequence, one for album info and one for a page of content. It then passes the media
 * through fillResourceUrls and sortPinnedApiMedia, and sorts the child albums before
 * fillAlbumCovers. adjustAlbumRank reuses the same child parsing, ordering and cover filling, so
 * reordered siblings come back in the same shape. The write actions return nothing, so callers
 * must read again to see changes.
 */
package com.qualazo.sharedcloudalbum.core

import org.json.JSONObject

class CloudAlbumService {
    // 读取相册概要和分页内容（media/children/pageInfo）。
    suspend fun albumView(
        token: String,
        albumCode: String,
        page: Int,
        size: Int,
        shareCode: String? = null,
        password: String? = null,
    ): AlbumViewResponse {
        // Info is awaited before the content request starts, so a failure here means no content
        // call is made.
        val info = albumInfo(token, albumCode, shareCode, password)
        val contentPayload = albumContentPayload(token, albumCode, page, size, shareCode, password)
        val mediaWithResources = fillResourceUrls(contentPayload.media).sortPinnedApiMedia()
        // Children are ordered by name, then lastAdd, then albumCode before covers are filled. For
        // example, two albums both named "Trip" fall back to lastAdd, and if that also ties, to
        // albumCode, so the order stays stable across reloads.
        val childrenWithCovers = fillAlbumCovers(
            contentPayload.children.sortedWith(
                compareBy<ApiAlbumListItem> { it.name }.thenBy { it.lastAdd }.thenBy { it.albumCode },
            ),
        )
        return AlbumViewResponse(
            albumInfo = info.albumInfo,
            mediaList = mediaWithResources,
            albumList = childrenWithCovers,
            totalCount = contentPayload.pageInfo.total,
            albumCount = childrenWithCovers.size,
            pageInfo = contentPayload.pageInfo,
            pendingJoinRequestCount = info.pendingJoinRequestCount,
            pendingJoinRequestList = info.pendingJoinRequestList,
            hasPendingJoinRequestList = info.hasPendingJoinRequestList,
            pendingUploadRequestCount = info.pendingUploadRequestCount,
            pendingUploadRequestList = info.pendingUploadRequestList,
            myUploadPermissionRequestStatus = info.myUploadPermissionRequestStatus,
            myJoinRequestStatus = info.myJoinRequestStatus,
        )
    }

    // 读取相册分页内容；媒体和子相册列表的字段名有多种写法，依次尝试。
    private suspend fun albumContentPayload(
        token: String,
        albumCode: String,
        page: Int,
        size: Int,
        shareCode: String? = null,
        password: String? = null,
    ): AlbumContentPayload {
        // If the action's result is not a JSONObject, this cast throws ClassCastException and
        // nothing is parsed.
        val data = client.business(
            "album_content_list",
            mapOf(
                "token" to token,
                "album_code" to albumCode,
                "share_code" to shareCode,
                "password" to password,
                "page" to page,
                "size" to size,
            ),
        ) as JSONObject
        val mediaArray = jsonArrayFrom(data, "media_list", "img_list", "list", "data_list")
        val media = ArrayList<ApiMedia>(mediaArray.length())
        for (i in 0 until mediaArray.length()) {
            // optJSONObject returns null for entries that are not objects, so such entries are
            // skipped instead of failing the whole page.
            mediaArray.optJSONObject(i)?.let { media.add(ApiMedia.from(it)) }
        }
        val childArray = jsonArrayFrom(data, "child_album_list", "album_list", "child_list")
        val children = ArrayList<ApiAlbumListItem>(childArray.length())
        for (i in 0 until childArray.length()) {
            childArray.optJSONObject(i)?.let { children.add(ApiAlbumListItem.from(it)) }
        }
        // pageInfo receives the requested page and size plus the number of media actually parsed,
        // which can be smaller than the size of the raw array.
        return AlbumContentPayload(media, children, pageInfo(data, page, size, media.size))
    }

    // 编辑相册；除 token/album_code 外的参数均可省略。
    suspend fun editAlbum(
        token: String,
        albumCode: String,
        name: String? = null,
        viewAlbum: String? = null,
        orderType: Int? = null,
        albumNotice: String? = null,
        shareSet: Int? = null,
        downloadSet: Int? = null,
        filenameMode: Int? = null,
    ) {
        // Every optional field goes into the same map, including the ones left null. No result is
        // read back.
        client.businessVoid(
            "edit_album",
            mapOf(
                "token" to token,
                "album_code" to albumCode,
                "name" to name,
                "view_album" to viewAlbum,
                "order_type" to orderType,
                "album_notice" to albumNotice,
                "share_set" to shareSet,
                "download_set" to downloadSet,
                "filename_mode" to filenameMode,
            ),
        )
    }

    // 删除单个相册。
    suspend fun removeAlbum(
        token: String,
        albumCode: String,
    ) {
        // No return value is read, so a successful call gives no confirmation beyond not throwing.
        client.businessVoid(
            "remove_album",
            mapOf(
                "token" to token,
                "album_code" to albumCode,
            ),
        )
    }

    // 移动相册；只传 token/album_code/father_code。
    suspend fun moveAlbum(
        token: String,
        albumCode: String,
        fatherCode: String,
    ) {
        client.businessVoid(
            "move_album",
            mapOf(
                "token" to token,
                "album_code" to albumCode,
                "father_code" to fatherCode,
            ),
        )
    }

    // 调整相册排序：up_down_album 的 updown 取 action，返回重新排序后的同级相册列表。
    suspend fun adjustAlbumRank(
        token: String,
        albumCode: String,
        fatherCode: String,
        action: String,
    ): List<ApiAlbumListItem> {
        // The result is cast to JSONObject in the same way as the content list, and it throws if
        // the shape differs.
        val data = client.business(
            "up_down_album",
            mapOf(
                "token" to token,
                "album_code" to albumCode,
                "father_code" to fatherCode,
                "updown" to action,
            ),
        ) as JSONObject
        // The candidate keys differ from albumContentPayload: "list" replaces "child_list".
        val childArray = jsonArrayFrom(data, "child_album_list", "album_list", "list")
        val parsed = ArrayList<ApiAlbumListItem>(childArray.length())
        for (i in 0 until childArray.length()) {
            childArray.optJSONObject(i)?.let { parsed.add(ApiAlbumListItem.from(it)) }
        }
        // Uses the same name/lastAdd/albumCode ordering as albumView, so a reordered sibling list
        // matches what the album view shows.
        val children = parsed.sortedWith(
            compareBy<ApiAlbumListItem> { it.name }.thenBy { it.lastAdd }.thenBy { it.albumCode },
        )
        return fillAlbumCovers(children)
    }

    // 退出相册：leave_album 使用 album_code。
    suspend fun leaveAlbum(
        token: String,
        albumCode: String,
    ) {
        client.businessVoid(
            "leave_album",
            mapOf(
                "token" to token,
                "album_code" to albumCode,
            ),
        )
    }

    // 加入相册：join_album 可附带 alias/description。
    suspend fun joinAlbum(
        token: String,
        albumCode: String,
        shareCode: String,
        password: String? = null,
        alias: String? = null,
        description: String? = null,
    ) {
        // Sends the same parameter map as applyJoin, but under join_album, and reads no result.
        client.businessVoid(
            "join_album",
            mapOf(
                "token" to token,
                "album_code" to albumCode,
                "share_code" to shareCode,
                "password" to password,
                "user_alias_name" to alias,
                "join_description" to description,
            ),
        )
    }

    // 提交入册申请，返回 requestId（缺失时为 0）。
    suspend fun applyJoin(
        token: String,
        albumCode: String,
        shareCode: String,
        password: String? = null,
        alias: String? = null,
        description: String? = null,
    ): Int {
        val data = client.business(
            "apply_join",
            mapOf(
                "token" to token,
                "album_code" to albumCode,
                "share_code" to shareCode,
                "password" to password,
                "user_alias_name" to alias,
                "join_description" to description,
            ),
        ) as JSONObject
        return data.flexInt("request_id") ?: 0
    }

    companion object {
        /**
         * All instances share the single ApiClient object through the companion, so there is no
         * per-instance client state.
         */
        private val client = ApiClient
    }
}

/*
 * Sends album requests through ApiClient and holds the result types callers receive, plus private
 * helpers that read paging data and item arrays from responses whose field names and nesting vary.
 * reportAlbum posts a report and expects no payload.
 */
package com.qualazo.sharedcloudalbum.core

import kotlin.math.max
import org.json.JSONArray
import org.json.JSONObject

object CloudAlbumService {
    private val client = ApiClient

    suspend fun reportAlbum(token: String, albumCode: String, content: String, type: String) {
        client.businessVoid("report_album", mapOf("token" to token, "album_code" to albumCode, "report_content" to content, "report_type" to type))
    }

    // Paging fields may sit in a nested object or directly in the source; without a positive
    // reported total, the total falls back and "has more" is guessed from the fallback count.
    private fun pageInfo(source: JSONObject, fallbackPage: Int, fallbackSize: Int, fallbackTotal: Int): ApiPageInfo {
        val c = source.optJSONObject("page_info") ?: source.optJSONObject("pageInfo") ?: source.optJSONObject("pagination") ?: source
        val page = c.flexInt("current_page") ?: c.flexInt("currentPage") ?: c.flexInt("page") ?: fallbackPage
        // Only the fallback size is clamped to at least 1, so a reported size of 0 passes through
        // unchanged.
        val size = c.flexInt("page_size") ?: c.flexInt("pageSize") ?: c.flexInt("pagesize") ?: c.flexInt("size") ?: max(fallbackSize, 1)
        val total = (c.flexInt("total_count") ?: c.flexInt("totalCount") ?: c.flexInt("total"))?.takeIf { it > 0 }
        // With no usable total, fallbackTotal 20 and size 20 give hasMore true, while 19 gives
        // false.
        val hasMore = if (total != null) null else fallbackTotal >= size
        return ApiPageInfo(page, size, total ?: fallbackTotal, hasMore)
    }
    /**
     * Tries the keys in order and returns the first array found, either held directly or inside an
     * object under one of the nested names. An object with none of those names moves the search on
     * to the next key, and no match returns an empty array.
     */
    private fun JSONObject.jsonArrayFrom(vararg keys: String): JSONArray { for (k in keys) { when (val v = opt(k)) { is JSONArray -> return v; is JSONObject -> arrayOf("list", "data", "img_list", "media_list").forEach { x -> v.optJSONArray(x)?.let { return it } } } }; return JSONArray() }

    data class AlbumInfoResult(val albumInfo: ApiAlbumInfo?, val pendingJoinRequestCount: Int, val pendingJoinRequestList: List<ApiJoinRequest>, val hasPendingJoinRequestList: Boolean, val pendingUploadRequestCount: Int, val pendingUploadRequestList: List<ApiUploadPermissionRequest>, val myUploadPermissionRequestStatus: String, val myJoinRequestStatus: String)
    data class MediaUploadResult(val imgId: Int, val duplicate: Boolean)
    data class LegacyAlbumShare(val albumCode: String, val shareCode: String)

    private data class AlbumContentPayload(val media: List<ApiMedia>, val children: List<ApiAlbumListItem>, val pageInfo: ApiPageInfo)

    data class GoodsListResult(val goods: List<ApiSpaceGoods>, val iosPayChannel: String)

    data class DeleteNoticesResult(val deletedCount: Int, val unreadCount: Int)
}

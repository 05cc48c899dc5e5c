/*
 * Exposes the backend's notice and album-sharing actions as suspend functions. Each one sends an
 * action name and a parameter map through the shared ApiClient and turns the JSON reply into
 * result objects. Replies are cast to JSONObject, so a reply of any other shape throws
 * ClassCastException. Missing counts fall back to 0, and list parsing drops entries that are not
 * JSON objects. No state is kept between calls apart from the client.
 */
package com.qualazo.sharedcloudalbum.core

import org.json.JSONArray
import org.json.JSONObject

object CloudAlbumService {

    private val client = ApiClient

    suspend fun noticeList(token: String, page: Int, pageSize: Int): NoticeListResult {
        val res: JSONObject = client.business("get_notice_list", mapOf("token" to token, "page" to page, "page_size" to pageSize)) as JSONObject
        // "notice_list" may be the array itself or an object wrapping it together with paging data
        val noticeValue = res.opt("notice_list")
        // Kept so paging data and the unread count can also be read from a wrapping object; it is
        // null when notice_list is a plain array.
        val nested = noticeValue as? JSONObject
        // For {"notice_list":[...]} the array is used as is. For {"notice_list":{"list":[...]}}
        // the array is read from that object's list or data key. With no notice_list, the
        // top-level list is used.
        val arr = when (noticeValue) {
            is JSONArray -> noticeValue
            is JSONObject -> jsonArrayFrom(noticeValue, "list", "data")
            else -> res.opt("list").asJsonArray()
        }
        // Entries that are not objects are skipped, so the list can be shorter than the array.
        val list = (0 until arr.length()).mapNotNull { arr.optJSONObject(it)?.let(ApiNotice::from) }
        // Paging is read first from the wrapping object, then from page_info, then from the whole
        // reply. The requested page, the page size and the parsed count are passed along with it.
        val pageInfo = pageInfo(nested ?: res.optJSONObject("page_info") ?: res, page, pageSize, list.size)
        return NoticeListResult(
            list = list,
            total = pageInfo.total,
            unreadCount = res.flexInt("unread_count") ?: nested?.flexInt("unread_count") ?: 0,
            pageInfo = pageInfo
        )
    }

    suspend fun readAllNotices(token: String) {
        client.businessVoid("read_all_notice", mapOf("token" to token))
    }

    suspend fun readNotice(token: String, noticeId: Int): Int {
        val res = client.business("read_notice", mapOf("token" to token, "notice_id" to noticeId)) as JSONObject
        // Gives the unread count after marking the notice read, or 0 if the reply has no count.
        return res.flexInt("unread_count") ?: 0
    }

    suspend fun deleteNotices(token: String, noticeIds: List<Int>): DeleteNoticesResult {
        // The IDs are sent as one JSON string, so listOf(3, 7) becomes "[3,7]".
        val res = client.business("delete_notices", mapOf("token" to token, "notice_ids" to JSONArray(noticeIds).toString())) as JSONObject
        return DeleteNoticesResult(
            deletedCount = res.flexInt("deleted_count") ?: 0,
            unreadCount = res.flexInt("unread_count") ?: 0
        )
    }

    suspend fun unreadNoticeCount(token: String): Int {
        val res = client.business("get_unread_count", mapOf("token" to token)) as JSONObject
        return res.flexInt("unread_count") ?: 0
    }

    suspend fun shareAlbum(
        token: String,
        albumCode: String,
        deadlineTime: Int? = null,
        joinSwitch: String? = null,
        approve: String? = null,
        role: String? = null,
        passwordSwitch: String? = null
    ): ApiShareResult {
        // Optional settings left null still go into the map as null values, and ApiClient decides
        // how they are sent.
        val res = client.business(
            "share_album",
            mapOf(
                "token" to token,
                "album_code" to albumCode,
                "deadline_time" to deadlineTime,
                "join_switch" to joinSwitch,
                "approve" to approve,
                "role" to role,
                "password_switch" to passwordSwitch
            )
        ) as JSONObject
        return ApiShareResult.from(res)
    }

    suspend fun shareInfo(albumCode: String, shareCode: String): ApiShareInfo? {
        val res = client.business("get_share_info", mapOf("album_code" to albumCode, "share_code" to shareCode)) as JSONObject
        // Returns null when the reply carries no share_info object.
        return res.optJSONObject("share_info")?.let(ApiShareInfo::from)
    }

    suspend fun shareList(token: String, albumCode: String): List<ApiShareListItem> {
        val res = client.business("get_share_list", mapOf("token" to token, "album_code" to albumCode)) as JSONObject
        val arr = res.opt("share_list").asJsonArray()
        return (0 until arr.length()).mapNotNull { arr.optJSONObject(it)?.let(ApiShareListItem::from) }
    }

    suspend fun editShare(
        token: String,
        albumCode: String,
        shareCode: String,
        deadlineTime: Int? = null,
        role: String? = null,
        joinSwitch: String? = null,
        approve: String? = null,
        passwordSwitch: String? = null
    ): ApiShareListItem? {
        val res = client.business(
            "edit_share",
            mapOf(
                "token" to token,
                "album_code" to albumCode,
                "share_code" to shareCode,
                "deadline_time" to deadlineTime,
                "role" to role,
                "join_switch" to joinSwitch,
                "approve" to approve,
                "password_switch" to passwordSwitch
            )
        ) as JSONObject
        // The edit reply uses the share_info key but is parsed as a list item, not as
        // ApiShareInfo.
        return res.optJSONObject("share_info")?.let(ApiShareListItem::from)
    }

    suspend fun deleteShare(token: String, albumCode: String, shareCode: String) {
        client.businessVoid("delete_share", mapOf("token" to token, "album_code" to albumCode, "share_code" to shareCode))
    }

}

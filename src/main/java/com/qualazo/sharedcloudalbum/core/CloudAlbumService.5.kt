/*
 * Wraps named business actions on the shared ApiClient for album members, join requests, upload
 * permission, media pinning, goods and orders. Each method sends an action name and a parameter
 * map that includes the token. It then either drops the reply through businessVoid or reads fields
 * from the returned JSONObject. List replies go through asJsonArray, and each element is turned
 * into a model by that model's from factory. Missing numbers and strings fall back to fixed
 * defaults instead of failing.
 */
package com.qualazo.sharedcloudalbum.core

import org.json.JSONArray
import org.json.JSONObject

class CloudAlbumService {
    companion object {
        /**
         * Lives in the companion, so every instance of this service talks through the same
         * ApiClient.
         */
        private val client = ApiClient
    }

    suspend fun memberList(token: String, albumCode: String): List<ApiMember> {
        val res = client.business(
            "get_member_list",
            mapOf("token" to token, "album_code" to albumCode)
        )
        val arr = asJsonArray(res.opt("member_list"))
        // optJSONObject gives null for entries that are not objects, and mapNotNull drops them, so
        // the result can be shorter than the array.
        return (0 until arr.length()).mapNotNull { i ->
            arr.optJSONObject(i)?.let { ApiMember.from(it) }
        }
    }

    suspend fun joinRequestList(token: String, albumCode: String): List<ApiJoinRequest> {
        val res = client.business(
            "get_join_request_list",
            mapOf("token" to token, "album_code" to albumCode)
        )
        // The server may name the list under any of these keys.
        val arr = asJsonArray(
            (res.opt("request_list") as? JSONArray)
                ?: (res.opt("join_request_list") as? JSONArray)
                ?: res.opt("list")
        )
        // The first key whose value is really a JSONArray wins; the value under list is handed to
        // asJsonArray whatever its type.
        return (0 until arr.length()).mapNotNull { i ->
            arr.optJSONObject(i)?.let { ApiJoinRequest.from(it) }
        }
    }

    /**
     * The status string is sent as given; no reply field is read, so this only reports failure
     * through whatever businessVoid does.
     */
    suspend fun approveJoin(token: String, requestId: Int, status: String) {
        client.businessVoid(
            "approve_join",
            mapOf("token" to token, "request_id" to requestId, "status" to status)
        )
    }

    suspend fun updateMemberRole(token: String, albumCode: String, userId: Int, role: String) {
        client.businessVoid(
            "update_member_role",
            mapOf(
                "token" to token,
                "album_code" to albumCode,
                "user_id" to userId,
                "role" to role
            )
        )
    }

    suspend fun updateMemberRemark(token: String, albumCode: String, userId: Int, remark: String) {
        client.businessVoid(
            "update_member_remark",
            mapOf(
                "token" to token,
                "album_code" to albumCode,
                "user_id" to userId,
                "remark" to remark
            )
        )
    }

    suspend fun removeMember(token: String, albumCode: String, userId: Int) {
        client.businessVoid(
            "remove_member",
            mapOf("token" to token, "album_code" to albumCode, "user_id" to userId)
        )
    }

    suspend fun pinMedia(token: String, albumCode: String, imgId: Int, pinned: Boolean): PinMediaResult {
        val res = client.business(
            "pin_media",
            mapOf(
                "token" to token,
                "album_code" to albumCode,
                "img_id" to imgId,
                "action" to if (pinned) "pin" else "unpin"
            )
        )
        // A missing album_rank becomes 0; is_pinned counts as true for a boolean true or the
        // number 1, so a reply of is_pinned 1 yields true.
        return PinMediaResult(
            (res.flexInt("album_rank") ?: 0),
            res.optBoolean("is_pinned", false) || (res.flexInt("is_pinned") == 1)
        )
    }

    suspend fun requestUploadPermission(token: String, albumCode: String, reason: String): Int {
        val res = client.business(
            "request_upload_permission",
            mapOf("token" to token, "album_code" to albumCode, "reason" to reason)
        )
        // Gives 0 when flexInt finds no usable request_id, so callers cannot tell that apart from
        // an id of 0.
        return res.flexInt("request_id") ?: 0
    }

    suspend fun uploadPermissionRequests(token: String, albumCode: String): List<ApiUploadPermissionRequest> {
        val res = client.business(
            "get_upload_permission_requests",
            mapOf("token" to token, "album_code" to albumCode)
        )
        val arr = asJsonArray(res.opt("request_list"))
        return (0 until arr.length()).mapNotNull { i ->
            arr.optJSONObject(i)?.let { ApiUploadPermissionRequest.from(it) }
        }
    }

    suspend fun handleUploadPermissionRequest(token: String, requestId: Int, status: String) {
        client.businessVoid(
            "handle_upload_permission_request",
            mapOf("token" to token, "request_id" to requestId, "status" to status)
        )
    }

    suspend fun goodsList(token: String): GoodsListResult {
        val res = client.business("get_goods_list", mapOf("token" to token))
        val arr = asJsonArray(res.opt("goods_list"))
        val list = (0 until arr.length()).mapNotNull { i ->
            arr.optJSONObject(i)?.let { ApiSpaceGoods.from(it) }
        }
        // When flexString returns null, the pay channel defaults to apple.
        return GoodsListResult(
            list,
            res.flexString("ios_pay_channel") ?: "apple"
        )
    }

    suspend fun createWechatOrder(token: String, goodsId: Int): WxPayOrder {
        val res = client.business(
            "create_order",
            mapOf("token" to token, "goods_id" to goodsId)
        )
        // Hands the whole reply object to WxPayOrder.from rather than a nested field.
        return WxPayOrder.from(res)
    }
}

/*
 * Wraps ApiClient calls for avatar URLs, phone and WeChat binding, and album creation. An avatar
 * key that is already an http or https URL is returned unchanged. Any other key is looked up
 * through the resource/list endpoint, and a URL is built from the returned info. The bind and
 * unbind methods send the token and their fields to a business action and parse the reply as an
 * ApiUser. The class keeps no state besides the shared client.
 */
package com.qualazo.sharedcloudalbum.core

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class CloudAlbumService {
    private val client = ApiClient

    // ── Avatar URL ────────────────────────────────────────────────────────────

    suspend fun resolveAvatarUrl(headImg: String, zoomWidth: Int): String? {
        // Because the key is trimmed first, a key of only whitespace counts as empty and returns
        // null without a network call.
        val key = headImg.trim()
        if (key.isEmpty()) return null
        if (key.startsWith("http://") || key.startsWith("https://")) return key
        // Any failure in the lookup, including a JSON parse error, returns null instead of
        // throwing.
        val items = try {
            resourceList(listOf(key), zoomWidth)
        } catch (e: Exception) { return null }
        // Prefer the entry whose md5 matches the requested key, otherwise take the first one
        val info = items.firstOrNull { it.md5 == key } ?: items.firstOrNull() ?: return null
        // The small image is used when present, and the original image only when smallImg is
        // empty.
        val raw = info.smallImg.ifEmpty { info.originImg }
        return AlbumMediaItem.makeUrl(raw)
    }

    @Throws(JSONException::class)
    private suspend fun resourceList(md5List: List<String>, zoomWidth: Int): List<ApiResourceInfo> {
        val body = JSONObject().apply {
            put("resourcelist", JSONArray(md5List))
            put("zoomwidth", zoomWidth)
        }
        val array = client.resourcePostJson("resource/list", body).asJsonArray()
        // Array slots that are not JSON objects are skipped, so the result can be shorter than
        // md5List or empty.
        return (0 until array.length()).mapNotNull { array.optJSONObject(it)?.let { o -> ApiResourceInfo.from(o) } }
    }

    // ── 手机号/微信绑定 ──────────────────────────────────────────────────────

    /** 绑定手机号；成功后返回最新用户信息 */
    suspend fun bindPhone(token: String, phone: String, code: String): ApiUser =
        ApiUser.from(client.business("bind_phone", mapOf("token" to token, "phone" to phone, "code" to code)))

    /** 绑定微信（直接传 unionid/openid）；成功后返回最新用户信息 */
    suspend fun bindWechat(token: String, unionid: String, openid: String): ApiUser =
        ApiUser.from(client.business("bind_wechat", mapOf("token" to token, "unionid" to unionid, "openid" to openid)))

    /** 通过微信 code 绑定微信；成功后返回最新用户信息 */
    suspend fun bindWechatByCode(token: String, code: String): ApiUser =
        ApiUser.from(client.business("bind_wechat", mapOf("token" to token, "code" to code, "client_type" to "Android")))

    /** 解绑手机号；成功后返回最新用户信息 */
    suspend fun unbindPhone(token: String): ApiUser =
        ApiUser.from(client.business("unbind_phone", mapOf("token" to token)))

    /** 解绑微信；成功后返回最新用户信息 */
    suspend fun unbindWechat(token: String): ApiUser =
        ApiUser.from(client.business("unbind_wechat", mapOf("token" to token)))

    // ── 相册创建 ──────────────────────────────────────────────────────────────

    /** 创建相册；成功后返回新相册的 album_code */
    suspend fun createAlbum(token: String, name: String, albumType: Int = 2, fatherCode: String? = null): String {
        // fatherCode may be null and is put into the map as null.
        val data = client.business("create_album", mapOf<String, Any?>("token" to token, "name" to name, "album_type" to albumType, "father_code" to fatherCode))
        // A reply without album_code returns an empty string, so callers must check for an empty
        // string rather than null.
        return data.flexString("album_code") ?: ""
    }

}

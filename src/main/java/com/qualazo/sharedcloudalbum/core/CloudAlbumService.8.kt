/*
 * Wraps the album server's business actions: each public suspend function builds a parameter map,
 * sends it through ApiClient under an action name, and either ignores the reply (businessVoid) or
 * casts it to JSONObject and reads fields with lenient helpers such as flexInt and flexString.
 * Media lists pass through fillResourceUrls before they are returned. Nothing is kept between
 * calls apart from the client reference, so the caller supplies the token and album codes every
 * time.
 */
package com.qualazo.sharedcloudalbum.core

import org.json.JSONObject

// Remote calls for shared media, albums, collections and subscriptions,
// plus small helpers for URLs and durations.
object CloudAlbumService {
    private val client = ApiClient

    suspend fun photoTempShare(uniqueId: String): PhotoTempShareResult {
        // The cast throws ClassCastException if the reply is not a JSONObject.
        val res = client.business("get_photo_temp_share", mapOf("unique_id" to uniqueId)) as JSONObject
        val photos = res.opt("photo_list").asJsonArray().mapObjects(ApiMedia::from)
        val shareInfo = res.optJSONObject("share_info") ?: JSONObject()
        val filled = fillResourceUrls(photos)
        // A missing share_info becomes an empty JSONObject, and a missing or unreadable total
        // falls back to the number of parsed photos.
        return PhotoTempShareResult(shareInfo, filled, res.flexInt("total") ?: photos.size)
    }

    // Prefixes "https://" when the address carries no scheme.
    private fun normalizedUploadUrl(rawUrl: String): String? {
        val value = rawUrl.trim()
        if (value.isEmpty()) return null
        return if (value.startsWith("http://") || value.startsWith("https://")) value else "https://$value"
    }

    suspend fun accessUrl(token: String, albumCode: String, imgCode: String): String {
        val res = client.business("get_access_url", mapOf("token" to token, "album_code" to albumCode, "img_code" to imgCode)) as JSONObject
        // A missing access_url gives an empty string, not null.
        return res.flexString("access_url").orEmpty()
    }

    private suspend fun fillResourceUrls(mediaList: List<ApiMedia>): List<ApiMedia> {
        // Returns the same list, with the order and elements of mediaList unchanged.
        return mediaList
    }

    // Accepts plain seconds or colon-separated parts such as mm:ss or hh:mm:ss.
    private fun durationSeconds(value: String): Int {
        val trimmed = value.trim()
        if (trimmed.isEmpty()) return 0
        // A single number is rounded, so "90.6" gives 91.
        trimmed.toDoubleOrNull()?.let { return Math.round(it).toInt() }
        // Each numeric part multiplies the running total by 60 before adding itself, so "1:02:03"
        // gives (1*60+2)*60+3 = 3723. A non-numeric part is skipped without the shift, so "a:30"
        // gives 30.
        return trimmed.split(":").fold(0) { acc, part ->
            part.toDoubleOrNull()?.let { acc * 60 + Math.round(it).toInt() } ?: acc
        }
    }

    suspend fun removeMedia(token: String, albumCode: String, imgId: Int) {
        client.businessVoid("remove_media", mapOf("token" to token, "album_code" to albumCode, "img_id" to imgId))
    }

    suspend fun editMediaDescription(token: String, albumCode: String, imgId: Int, description: String) {
        client.businessVoid("edit_media_desc", mapOf("token" to token, "album_code" to albumCode, "img_id" to imgId, "img_desc" to description))
    }

    suspend fun moveMedia(token: String, fromAlbumCode: String, toAlbumCode: String, imgId: Int) {
        client.businessVoid("move_media", mapOf("token" to token, "from_album_code" to fromAlbumCode, "to_album_code" to toAlbumCode, "img_id" to imgId))
    }

    suspend fun copyMedia(token: String, fromAlbumCode: String, toAlbumCode: String, imgId: Int) {
        client.businessVoid("copy_media", mapOf("token" to token, "from_album_code" to fromAlbumCode, "to_album_code" to toAlbumCode, "img_id" to imgId))
    }

    suspend fun collectPage(token: String, page: Int = 1, size: Int = 20): PagedResult<ApiMedia> {
        val res = client.business("get_collect_list", mapOf("token" to token, "page" to page, "size" to size)) as JSONObject
        val list = res.opt("list").asJsonArray().mapObjects(ApiMedia::from)
        val items = fillResourceUrls(list)
        // pageInfo gets the requested page and size plus the count parsed from this reply.
        return PagedResult(items, pageInfo(res, page, size, list.size))
    }

    suspend fun collectList(token: String, page: Int = 1): List<ApiMedia> {
        // Uses collectPage's default size of 20 and drops the paging information.
        return collectPage(token, page).list
    }

    suspend fun collectMedia(token: String, albumCode: String, imgIds: List<Int>, tagId: Int? = null) {
        if (imgIds.isEmpty()) return
        // The ids are sent as one comma-joined string, so [3, 7] becomes "3,7". A null tagId still
        // goes into the map.
        client.businessVoid("collect_media", mapOf("token" to token, "album_code" to albumCode, "img_ids" to imgIds.joinToString(","), "tag_id" to tagId))
    }

    suspend fun collectStatus(token: String, imgIds: List<Int>): Set<Int> {
        // An empty id list returns at once, with no request.
        if (imgIds.isEmpty()) return emptySet()
        val res = client.business("get_collect_status", mapOf("token" to token, "img_ids" to imgIds.joinToString(","))) as JSONObject
        val arr = res.opt("collected_ids").asJsonArray()
        val ids = HashSet<Int>()
        for (i in 0 until arr.length()) {
            // Entries that flexInt cannot read are skipped, and repeated ids collapse into the
            // set.
            ApiClient.flexInt(arr.opt(i))?.let { ids.add(it) }
        }
        return ids
    }

    suspend fun albumSubscriptionStatus(token: String, albumCode: String): Boolean {
        val res = client.business("get_subscribe_status", mapOf("token" to token, "album_code" to albumCode)) as JSONObject
        // Counts as subscribed if the field is boolean true, or if flexInt reads it as 1. Any
        // other value gives false.
        return res.optBoolean("subscribed", false) || (res.flexInt("subscribed") ?: 0) == 1
    }

    suspend fun subscribeAlbum(token: String, albumCode: String) {
        client.businessVoid("subscribe_album", mapOf("token" to token, "album_code" to albumCode))
    }

    suspend fun unsubscribeAlbum(token: String, albumCode: String) {
        client.businessVoid("unsubscribe_album", mapOf("token" to token, "album_code" to albumCode))
    }
}

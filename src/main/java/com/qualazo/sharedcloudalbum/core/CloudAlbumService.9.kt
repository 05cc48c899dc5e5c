/*
 * Wraps the shared ApiClient's business calls for removing collected media, paging and recording
 * downloads, allocating preview and original-file download URLs, reporting download outcomes and
 * listing tags. Every call sends the token with snake_case parameter names. List calls read a
 * "list" array from the JSON result and turn each object entry into an ApiMedia or ApiTag. The two
 * allocation methods return an OriginalDownloadAllocation whose request id is later handed to
 * reportOriginalDownload, so allocation comes before reporting.
 */
package com.qualazo.sharedcloudalbum.core

import java.util.UUID
import org.json.JSONObject

class CloudAlbumService {
    suspend fun uncollectMedia(token: String, imgId: Int) {
        client.businessVoid("uncollect_media", mapOf("token" to token, "img_id" to imgId))
    }

    /**
     * Entries in "list" that are not JSON objects are skipped by mapNotNull, so three entries with
     * one non-object give two media items.
     */
    suspend fun downloadPage(token: String, page: Int = 1, size: Int = 20): PagedResult<ApiMedia> {
        val res = client.business("get_download_list", mapOf("token" to token, "page" to page, "size" to size)) as JSONObject
        val arr = res.opt("list").asJsonArray()
        val mediaList = (0 until arr.length()).mapNotNull(arr::optJSONObject).map(ApiMedia::from)
        // The fallback total counts the parsed entries, before resource URLs are filled in.
        return PagedResult(fillResourceUrls(mediaList), pageInfo(res, page, size, mediaList.size))
    }

    /**
     * Uses the default page size of 20 and drops the paging info, returning only the filled media
     * list.
     */
    suspend fun downloadList(token: String, page: Int = 1): List<ApiMedia> {
        return downloadPage(token, page).list
    }

    suspend fun recordDownload(token: String, albumCode: String, imgId: Int) {
        client.businessVoid(
            "record_download",
            mapOf("token" to token, "album_code" to albumCode, "img_id" to imgId)
        )
    }

    suspend fun deleteDownloadRecord(token: String, imgId: Int) {
        client.businessVoid(
            "delete_download_record",
            mapOf("token" to token, "img_id" to imgId)
        )
    }

    suspend fun requestCoverPreview(
        token: String,
        albumCode: String,
        shareCode: String? = null,
        password: String? = null,
        kind: String = "cover400",
        excludeServerIDs: List<String> = emptyList()
    ): OriginalDownloadAllocation {
        // The excluded server ids are joined with commas, so ["a","b"] becomes "a,b" and an empty
        // list becomes "". A fresh UUID goes out as the idempotency key on every call, so calling
        // again counts as a separate request.
        val res = client.business(
            "v3/download/allocate",
            mapOf(
                "token" to token,
                "album_code" to albumCode,
                "share_code" to (shareCode ?: ""),
                "password" to (password ?: ""),
                "kind" to kind,
                "purpose" to "preview",
                "client_type" to "Android",
                "client_version" to "next",
                "exclude_server_ids" to excludeServerIDs.joinToString(","),
                "idempotency_key" to UUID.randomUUID().toString()
            )
        ) as JSONObject
        val requestID = res.flexString("request_id")?.trim().orEmpty()
        val url = normalizedUploadUrl(res.flexString("url").orEmpty()).orEmpty()
        // A preview needs both a URL and a request id; a missing or blank value in either throws
        // before anything is returned.
        if (url.isEmpty() || requestID.isEmpty()) throw ApiException.Server("V3 封面地址无效")
        // The server id may come back as an empty string when the response has none.
        return OriginalDownloadAllocation(requestID, url, res.flexString("server_id")?.trim().orEmpty())
    }

    suspend fun requestOriginalDownload(
        resourceMd5: String,
        token: String,
        imgId: Int,
        albumCode: String? = null,
        shareCode: String? = null,
        password: String? = null,
        purpose: String = "save",
        excludeServerIDs: List<String> = emptyList()
    ): OriginalDownloadAllocation {
        // A blank hash is rejected before any request is sent.
        if (resourceMd5.isBlank()) throw ApiException.Server("资源信息无效")
        val res = client.business(
            "v3/download/allocate",
            mapOf(
                "token" to token,
                "img_id" to imgId,
                "album_code" to (albumCode ?: ""),
                "share_code" to (shareCode ?: ""),
                "password" to (password ?: ""),
                "kind" to "origin",
                "purpose" to purpose,
                "client_type" to "Android",
                "client_version" to "next",
                "exclude_server_ids" to excludeServerIDs.joinToString(","),
                "idempotency_key" to UUID.randomUUID().toString()
            )
        ) as JSONObject
        val requestID = res.flexString("request_id")?.trim().orEmpty()
        val url = normalizedUploadUrl(res.flexString("url").orEmpty()).orEmpty()
        // A copied link only needs the URL; every other purpose also needs a request id.
        if (url.isEmpty() || (purpose != "copy_link" && requestID.isEmpty())) throw ApiException.Server("V3 下载地址无效")
        return OriginalDownloadAllocation(requestID, url, res.flexString("server_id")?.trim().orEmpty())
    }

    suspend fun reportOriginalDownload(
        requestId: String,
        status: String,
        token: String,
        failureReason: String? = null,
        errorCode: String? = null,
        bytesReceived: Long = 0L,
        durationMS: Long = 0L
    ) {
        // An empty request id, which a "copy_link" allocation may return, makes this a silent
        // no-op instead of a server call.
        if (requestId.isEmpty()) return
        // The failure reason is cut to its first 500 characters; null reason or error code values
        // are passed to the client as they are.
        client.businessVoid(
            "v3/download/report",
            mapOf(
                "token" to token,
                "request_id" to requestId,
                "status" to status,
                "failure_reason" to failureReason?.take(500),
                "error_code" to errorCode,
                "bytes_received" to bytesReceived,
                "duration_ms" to durationMS
            )
        )
    }

    suspend fun tagList(token: String): List<ApiTag> {
        val res = client.business("get_tag_list", mapOf("token" to token)) as JSONObject
        val arr = res.opt("list").asJsonArray()
        // Parses the same way as downloadPage, but there is no paging and no URL filling.
        return (0 until arr.length()).mapNotNull(arr::optJSONObject).map(ApiTag::from)
    }

    companion object {
        private val client = ApiClient
    }

}

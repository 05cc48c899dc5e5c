/*
 * Uploads a media file into an album, pages through cover candidates, sets an album cover and
 * creates a temporary share for photos, all through ApiClient with the caller's token. The upload
 * runs in three ordered steps, each using the previous response. First it asks the business API
 * for an upload URL and disk, then it posts the file to that URL, and finally it registers the
 * stored file back with the business API. A failure in either of the last two steps is rethrown as
 * ApiException.Server with the server, disk and file details added.
 */
package com.qualazo.sharedcloudalbum.core

import android.net.Uri
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

object CloudAlbumService {
    private val client = ApiClient

    suspend fun uploadMedia(
        token: String,
        albumCode: String,
        fileName: String,
        mimeType: String,
        file: File,
        fileSize: Long,
        onProgress: ((Double) -> Unit)? = null,
        onUploadServer: ((String) -> Unit)? = null,
        userID: String = ""
    ): MediaUploadResult {
        // Takes the text after the last dot, lowercased, so "IMG.JPG" gives "jpg"; a name with no
        // dot gives an empty type.
        val fileType = fileName.substringAfterLast('.', "").lowercase()
        val rawUpload = client.business(
            "get_upload_url",
            mapOf(
                "token" to token,
                "file_name" to fileName,
                "file_type" to fileType,
                "file_size" to fileSize,
                "album_code" to albumCode,
                "client_type" to "Android",
                "source" to "shared_cloud_album_android",
                "disk_type" to "upload_disk",
                "user_id" to userID
            )
        ) as JSONObject
        val uploadInfo = ApiUploadUrl.from(rawUpload)
        // If normalizedUploadUrl returns null, the thrown message shows a placeholder in place of
        // an empty URL.
        val baseUrl = normalizedUploadUrl(uploadInfo.url)
            ?: throw ApiException.Server("上传地址无效：${uploadInfo.url.ifEmpty { "(空)" }}")

        // The onUploadServer callback fires only when a non-empty host parses from the URL.
        val uploadHost = (Uri.parse(baseUrl).host ?: "").trim()
        if (uploadHost.isNotEmpty()) onUploadServer?.invoke(uploadHost)
        // Built before the upload so both failure messages can name the server and disk, with "-"
        // standing in for an empty disk.
        val uploadServerInfo = "上传服务器：$baseUrl（disk=${uploadInfo.disk.ifEmpty { "-" }}）"

        val urlUploadStartTime = System.currentTimeMillis()
        val uploadResult = try {
            val form = mapOf(
                "token" to token,
                "disk" to uploadInfo.disk,
                "album_code" to albumCode,
                "client_type" to "Android",
                "source" to "shared_cloud_album_android",
                "start_time" to urlUploadStartTime
            )
            // A response that is not a JSON object becomes an empty JSONObject, so
            // ApiStorageUploadResult.from still runs on it.
            val json = client.uploadFileToUrl(
                url = baseUrl,
                formFields = form,
                fileName = fileName,
                file = file,
                mimeType = mimeType,
                onProgress = onProgress
            ) as? JSONObject ?: JSONObject()
            ApiStorageUploadResult.from(json)
        } catch (error: Exception) {
            // Any exception, including one from parsing the storage reply, is replaced here, and
            // the original is kept only through the message that apiMessage extracts.
            val reason = apiMessage(error, error.message ?: "未知错误")
            throw ApiException.Server(
                "上传文件到存储服务器失败：$reason\n" +
                    "$uploadServerInfo\n" +
                    "文件：$fileName（$fileSize 字节）"
            )
        }

        try {
            val res = client.business(
                "save_uploaded_media",
                mapOf(
                    "token" to token,
                    "album_code" to albumCode,
                    "filename" to fileName,
                    "resource_md5" to uploadResult.md5,
                    "file_type" to uploadResult.fileType.ifEmpty { fileType },
                    "type" to uploadResult.type,
                    "size" to (uploadResult.fileSize.takeIf { it != 0 } ?: fileSize),
                    "width" to uploadResult.width,
                    "height" to uploadResult.height,
                    "duration" to uploadResult.duration,
                    "path" to uploadResult.path,
                    "disk" to uploadInfo.disk
                )
            ) as JSONObject
            // A missing img_id becomes 0, and any non-zero duplicate flag counts as true.
            return MediaUploadResult(
                imgId = res.flexInt("img_id") ?: 0,
                duplicate = (res.flexInt("duplicate") ?: 0) != 0
            )
        } catch (error: Exception) {
            val reason = apiMessage(error, error.message ?: "未知错误")
            throw ApiException.Server(
                "保存媒体记录失败：$reason\n" +
                    "$uploadServerInfo\n" +
                    "md5：${uploadResult.md5}"
            )
        }
    }

    /**
     * Requests pages of 100 until a page yields no items or the running count reaches total. For
     * example, a total of 250 takes pages 1, 2 and 3 (100, 100 and 50 items). Without a total, the
     * count itself is used, so the loop stops after the first page.
     */
    suspend fun coverCandidates(token: String, albumCode: String): List<ApiMedia> {
        val result = mutableListOf<ApiMedia>()
        var page = 1
        while (true) {
            val res = client.business(
                "get_cover_candidates",
                mapOf("token" to token, "album_code" to albumCode, "page" to page, "size" to 100)
            ) as JSONObject
            // Items may arrive under either key; entries that are not objects are dropped.
            val page1 = res.opt("list") ?: res.opt("candidate_list")
            val items = asJsonArray(page1)
            val values = (0 until items.length()).mapNotNull { items.optJSONObject(it)?.let(ApiMedia::from) }
            result += values
            val total = res.flexInt("total") ?: result.size
            if (values.isEmpty() || result.size >= total) break
            page += 1
        }
        return result
    }

    suspend fun setCover(token: String, albumCode: String, imgId: Int, sourceAlbumCode: String? = null) {
        client.businessVoid(
            "set_cover",
            mapOf(
                "token" to token,
                "album_code" to albumCode,
                "img_id" to imgId,
                "source_album_code" to sourceAlbumCode
            )
        )
    }

    /**
     * The ids go out as a JSON array string, so [3, 7] is sent as "[3,7]".
     */
    suspend fun createPhotoTempShare(token: String, albumCode: String, imgIds: List<Int>): ApiPhotoTempShareResult {
        val res = client.business(
            "create_photo_temp_share",
            mapOf(
                "token" to token,
                "album_code" to albumCode,
                "img_ids" to JSONArray(imgIds).toString()
            )
        ) as JSONObject
        return ApiPhotoTempShareResult.from(res)
    }
}

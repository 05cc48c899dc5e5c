/*
 * Wraps the album backend's named business actions as suspend calls through ApiClient, each
 * sending an action name and a parameter map. Login-style calls merge the device's session
 * parameters into their values and parse the reply into ApiUser; the rest return nothing or small
 * result types. The avatar upload takes two steps: it asks for an upload URL, then posts the file
 * there and returns the md5 from the reply. The object holds no state, so the caller must pass the
 * token from a login into each later call.
 */
package com.qualazo.sharedcloudalbum.core

import android.net.Uri
import java.io.File
import java.util.UUID
import kotlin.comparisons.compareByDescending
import kotlin.comparisons.thenByDescending
import kotlin.math.max
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

object CloudAlbumService {
  private val client = ApiClient

  /**
   * Device parameters are on the left of the sum, so a key in values replaces a device key with
   * the same name.
   */
  private fun sessionParams(values: Map<String, Any?>): Map<String, Any?> =
    SessionDevice.requestParams() + values

  /**
   * A null invitationUserId stays in the map as a null value rather than being dropped.
   */
  suspend fun sendCode(phone: String, invitationUserId: Int? = null) {
    client.businessVoid(
      "send_code",
      mapOf(
        "phone" to phone,
        "invitation_user_id" to invitationUserId,
      ),
    )
  }

  suspend fun login(phone: String, code: String): ApiUser =
    ApiUser.from(
      client.business(
        "login_by_code",
        sessionParams(
          mapOf(
            "phone" to phone,
            "code" to code,
          )
        ),
      )
    )

  suspend fun unionidLogin(unionid: String, openid: String): ApiUser =
    ApiUser.from(
      client.business(
        "wechat_login",
        sessionParams(
          mapOf(
            "unionid" to unionid,
            "openid" to openid,
          )
        ),
      )
    )

  /**
   * This uses the same action as unionidLogin and differs only in the parameters sent.
   */
  suspend fun wechatLoginByCode(code: String): ApiUser =
    ApiUser.from(client.business("wechat_login", sessionParams(mapOf("code" to code))))

  suspend fun confirmWebLogin(token: String, code: String) {
    client.businessVoid(
      "scan_login",
      mapOf(
        "token" to token,
        "code" to code,
      ),
    )
  }

  suspend fun oldAlbumCode(token: String, albumId: String): LegacyAlbumShare {
    val res =
      client.business(
        "get_old_album_code",
        mapOf(
          "token" to token,
          "album_id" to albumId,
        ),
      )
    // A code missing from the reply becomes an empty string, never null.
    return LegacyAlbumShare(
      albumCode = flexString(res, "album_code").orEmpty(),
      shareCode = flexString(res, "share_code").orEmpty(),
    )
  }

  suspend fun access(token: String): ApiUser =
    ApiUser.from(client.business("access", sessionParams(mapOf("token" to token))))

  suspend fun logout(token: String) {
    client.businessVoid("logout", mapOf("token" to token))
  }

  suspend fun deleteAccount(token: String) {
    client.businessVoid("del_account", mapOf("token" to token))
  }

  /**
   * Each field needs its own request, with the name sent first; a null or empty value skips that
   * request, and if the name request throws, the head request is never made.
   */
  suspend fun updateProfile(token: String, name: String?, headImg: String?) {
    if (!name.isNullOrEmpty()) {
      client.businessVoid(
        "modify_name",
        mapOf(
          "token" to token,
          "name" to name,
        ),
      )
    }
    if (!headImg.isNullOrEmpty()) {
      client.businessVoid(
        "modify_head",
        mapOf(
          "token" to token,
          "head_img" to headImg,
        ),
      )
    }
  }


  suspend fun uploadAvatar(
    token: String,
    file: File,
    fileName: String = "avatar.jpg",
    mimeType: String = "image/jpeg",
  ): String {
    // "Avatar.JPG" gives "jpg"; a name with no dot gives "".
    val fileType = fileName.substringAfterLast('.', "").lowercase()
    val upload = ApiUploadUrl.from(
      client.business(
        "get_upload_url",
        mapOf(
          "token" to token,
          "file_name" to fileName,
          "file_type" to fileType,
          "file_size" to file.length(),
          "client_type" to "Android",
          "source" to "shared_cloud_album_android_avatar",
          "disk_type" to "upload_disk",
        ),
      )
    )

    // A null result stops here, before any file bytes are sent.
    val uploadUrl = normalizedUploadUrl(upload.url)
      ?: throw ApiException.Server("上传地址无效")
    val storedJson =
      client.uploadFileToUrl(
        uploadUrl,
        mapOf(
          "token" to token,
          "disk" to upload.disk,
          "client_type" to "Android",
          "source" to "shared_cloud_album_android_avatar",
        ),
        fileName = fileName,
        mimeType = mimeType,
        file = file,
      )
    // A non-object upload response is treated as an empty result
    val stored = ApiStorageUploadResult.from((storedJson as? JSONObject) ?: JSONObject())
    // An empty md5, including one from a non-object reply, counts as a failed upload.
    if (stored.md5.isEmpty()) throw ApiException.Server("头像上传失败")
    return stored.md5
  }


    /*
     * Wraps ApiClient calls for avatar URLs, phone and WeChat binding, and album creation. An avatar
     * key that is already an http or https URL is returned unchanged. Any other key is looked up
     * through the resource/list endpoint, and a URL is built from the returned info. The bind and
     * unbind methods send the token and their fields to a business action and parse the reply as an
     * ApiUser. The object keeps no state besides the shared client.
     */

    // ── Avatar URL ────────────────────────────────────────────────────────────

    suspend fun resolveAvatarUrl(headImg: String, zoomWidth: Int = 200): String? {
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


    /*
     * Wraps the shared ApiClient's business calls for album data, turning JSON responses into album
     * list items, album info results and paged media. myAlbumList calls myAlbumPage repeatedly with a
     * page size of 50 until the page info reports no more pages or a page comes back empty. Album
     * pages are ordered newest update first, then by album code. Content pages get their resource URLs filled
     * before pinned media are sorted. Every call goes through the one client held in this
     * object.
     */
    // Album list, movable album sets, album info and album content page lookups.

    suspend fun myAlbumPage(token: String, page: Int, size: Int): PagedResult<ApiAlbumListItem> {
        val body = client.business("my_album_list", mapOf("token" to token, "page" to page, "size" to size))
        // Sorting happens per page, so a list built from several pages keeps page order rather
        // than one global order.
        val list = body.opt("list").asJsonArray().mapObjects { ApiAlbumListItem.from(it) }
            .sortedWith(MyAlbumPageAlbumCodeComparator(MyAlbumPageComparator()))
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
            albumInfo = info,
            pendingJoinRequestCount = body.flexInt("pending_join_request_count") ?: info?.pendingNum
                ?: pendingJoinRequests.size,
            pendingJoinRequestList = pendingJoinRequests,
            hasPendingJoinRequestList = hasJoinRequests,
            pendingUploadRequestCount = body.flexInt("pending_upload_request_count") ?: 0,
            pendingUploadRequestList = body.opt("pending_upload_request_list").asJsonArray()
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


    /*
     * Wraps the album actions of a backend API. Each public suspend method builds a parameter map,
     * sends it through the shared client under an action name, and then either ignores the
     * result or parses it as a JSONObject. albumView is the main read path: it makes two
     * calls in sequence, one for album info and one for a page of content. It then passes the media
     * through fillResourceUrls and sortPinnedApiMedia, and sorts the child albums before
     * fillAlbumCovers. adjustAlbumRank reuses the same child parsing, ordering and cover filling, so
     * reordered siblings come back in the same shape. The write actions return nothing, so callers
     * must read again to see changes.
     */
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
        val mediaWithResources = sortPinnedApiMedia(fillResourceUrls(contentPayload.media))
        // Children are ordered by albumRank, then numericId, then albumCode before covers are filled. For
        // example, two albums both with rank 3 fall back to numericId, and if that also ties, to
        // albumCode, so the order stays stable across reloads.
        val childrenWithCovers = fillAlbumCovers(
            contentPayload.children.sortedWith(
                AlbumViewAlbumCodeComparator(AlbumViewNumericIdComparator(AlbumViewComparator())),
            ),
        )
        return AlbumViewResponse(
            albumInfo = info.albumInfo,
            mediaList = mediaWithResources,
            childAlbumList = childrenWithCovers,
            total = contentPayload.pageInfo.total,
            childCount = childrenWithCovers.size,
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
        )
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
        val data = client.business(
            "up_down_album",
            mapOf(
                "token" to token,
                "album_code" to albumCode,
                "father_code" to fatherCode,
                "updown" to action,
            ),
        )
        // The candidate keys differ from albumContentPayload: "list" replaces "child_list".
        val childArray = jsonArrayFrom(data, "child_album_list", "album_list", "list")
        val parsed = ArrayList<ApiAlbumListItem>(childArray.length())
        for (i in 0 until childArray.length()) {
            childArray.optJSONObject(i)?.let { parsed.add(ApiAlbumListItem.from(it)) }
        }
        // Uses the same albumRank/numericId/albumCode ordering as albumView, so a reordered sibling list
        // matches what the album view shows.
        val children = parsed.sortedWith(
            AdjustAlbumRankAlbumCodeComparator(AdjustAlbumRankNumericIdComparator(AdjustAlbumRankComparator())),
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
        )
        return data.flexInt("request_id") ?: 0
    }


    /*
     * Wraps named business actions on the shared ApiClient for album members, join requests, upload
     * permission, media pinning, goods and orders. Each method sends an action name and a parameter
     * map that includes the token. It then either drops the reply through businessVoid or reads fields
     * from the returned JSONObject. List replies go through asJsonArray, and each element is turned
     * into a model by that model's from factory. Missing numbers and strings fall back to fixed
     * defaults instead of failing.
     */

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

    /*
     * Exposes the backend's notice and album-sharing actions as suspend functions. Each one sends an
     * action name and a parameter map through the shared ApiClient and turns the JSON reply into
     * result objects. A reply that is not a JSONObject reads as an empty one. Missing counts fall
     * back to 0, and list parsing drops entries that are not
     * JSON objects. No state is kept between calls apart from the client.
     */


    suspend fun noticeList(token: String, page: Int, pageSize: Int): NoticeListResult {
        val res: JSONObject = client.business("get_notice_list", mapOf("token" to token, "page" to page, "page_size" to pageSize))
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
        val res = client.business("read_notice", mapOf("token" to token, "notice_id" to noticeId))
        // Gives the unread count after marking the notice read, or 0 if the reply has no count.
        return res.flexInt("unread_count") ?: 0
    }

    suspend fun deleteNotices(token: String, noticeIds: List<Int>): DeleteNoticesResult {
        // The IDs are sent as one JSON string, so listOf(3, 7) becomes "[3,7]".
        val res = client.business("delete_notices", mapOf("token" to token, "notice_ids" to JSONArray(noticeIds).toString()))
        return DeleteNoticesResult(
            deletedCount = res.flexInt("deleted_count") ?: 0,
            unreadCount = res.flexInt("unread_count") ?: 0
        )
    }

    suspend fun unreadNoticeCount(token: String): Int {
        val res = client.business("get_unread_count", mapOf("token" to token))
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
        )
        return ApiShareResult.from(res)
    }

    suspend fun shareInfo(albumCode: String, shareCode: String): ApiShareInfo? {
        val res = client.business("get_share_info", mapOf("album_code" to albumCode, "share_code" to shareCode))
        // Returns null when the reply carries no share_info object.
        return res.optJSONObject("share_info")?.let(ApiShareInfo::from)
    }

    suspend fun shareList(token: String, albumCode: String): List<ApiShareListItem> {
        val res = client.business("get_share_list", mapOf("token" to token, "album_code" to albumCode))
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
        )
        // The edit reply uses the share_info key but is parsed as a list item, not as
        // ApiShareInfo.
        return res.optJSONObject("share_info")?.let(ApiShareListItem::from)
    }

    suspend fun deleteShare(token: String, albumCode: String, shareCode: String) {
        client.businessVoid("delete_share", mapOf("token" to token, "album_code" to albumCode, "share_code" to shareCode))
    }


    /*
     * Uploads a media file into an album, pages through cover candidates, sets an album cover and
     * creates a temporary share for photos, all through ApiClient with the caller's token. The upload
     * runs in three ordered steps, each using the previous response. First it asks the business API
     * for an upload URL and disk, then it posts the file to that URL, and finally it registers the
     * stored file back with the business API. A failure in either of the last two steps is rethrown as
     * ApiException.Server with the server, disk and file details added.
     */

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
        )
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
                uploadUrl = baseUrl,
                params = form,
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
            )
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
            )
            // Items may arrive under either key; entries that are not objects are dropped.
            val rawList = res.opt("list") ?: res.opt("candidate_list")
            val items = asJsonArray(rawList)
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
        )
        return ApiPhotoTempShareResult.from(res)
    }

    /*
     * Wraps the album server's business actions: each public suspend function builds a parameter map,
     * sends it through ApiClient under an action name, and either ignores the reply (businessVoid) or
     * reads fields of its JSONObject with lenient helpers such as flexInt and flexString.
     * Media lists pass through fillResourceUrls before they are returned. Nothing is kept between
     * calls apart from the client reference, so the caller supplies the token and album codes every
     * time.
     */
    // Remote calls for shared media, albums, collections and subscriptions,
    // plus small helpers for URLs and durations.

    suspend fun photoTempShare(uniqueId: String): PhotoTempShareResult {
        val res = client.business("get_photo_temp_share", mapOf("unique_id" to uniqueId))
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
        val res = client.business("get_access_url", mapOf("token" to token, "album_code" to albumCode, "img_code" to imgCode))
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
        val res = client.business("get_collect_list", mapOf("token" to token, "page" to page, "size" to size))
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
        val res = client.business("get_collect_status", mapOf("token" to token, "img_ids" to imgIds.joinToString(",")))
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
        val res = client.business("get_subscribe_status", mapOf("token" to token, "album_code" to albumCode))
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

    /*
     * Wraps the shared ApiClient's business calls for removing collected media, paging and recording
     * downloads, allocating preview and original-file download URLs, reporting download outcomes and
     * listing tags. Every call sends the token with snake_case parameter names. List calls read a
     * "list" array from the JSON result and turn each object entry into an ApiMedia or ApiTag. The two
     * allocation methods return an OriginalDownloadAllocation whose request id is later handed to
     * reportOriginalDownload, so allocation comes before reporting.
     */
    suspend fun uncollectMedia(token: String, imgId: Int) {
        client.businessVoid("uncollect_media", mapOf("token" to token, "img_id" to imgId))
    }

    /**
     * Entries in "list" that are not JSON objects are skipped by mapNotNull, so three entries with
     * one non-object give two media items.
     */
    suspend fun downloadPage(token: String, page: Int = 1, size: Int = 20): PagedResult<ApiMedia> {
        val res = client.business("get_download_list", mapOf("token" to token, "page" to page, "size" to size))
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
        )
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
        )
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
        val res = client.business("get_tag_list", mapOf("token" to token))
        val arr = res.opt("list").asJsonArray()
        // Parses the same way as downloadPage, but there is no paging and no URL filling.
        return (0 until arr.length()).mapNotNull(arr::optJSONObject).map(ApiTag::from)
    }



    /*
     * Sends album requests through ApiClient and holds the result types callers receive, plus private
     * helpers that read paging data and item arrays from responses whose field names and nesting vary.
     * reportAlbum posts a report and expects no payload.
     */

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
    private fun jsonArrayFrom(obj: JSONObject, vararg keys: String): JSONArray { for (k in keys) { when (val v = obj.opt(k)) { is JSONArray -> return v; is JSONObject -> arrayOf("list", "data", "img_list", "media_list").forEach { x -> v.optJSONArray(x)?.let { return it } } } }; return JSONArray() }

    data class AlbumInfoResult(val albumInfo: ApiAlbumInfo?, val pendingJoinRequestCount: Int, val pendingJoinRequestList: List<ApiJoinRequest>, val hasPendingJoinRequestList: Boolean, val pendingUploadRequestCount: Int, val pendingUploadRequestList: List<ApiUploadPermissionRequest>, val myUploadPermissionRequestStatus: String, val myJoinRequestStatus: String)
    data class MediaUploadResult(val imgId: Int, val duplicate: Boolean)
    data class LegacyAlbumShare(val albumCode: String, val shareCode: String)

    private data class AlbumContentPayload(val media: List<ApiMedia>, val children: List<ApiAlbumListItem>, val pageInfo: ApiPageInfo)

    data class GoodsListResult(val goods: List<ApiSpaceGoods>, val iosPayChannel: String)

    data class DeleteNoticesResult(val deletedCount: Int, val unreadCount: Int)

    /*
     * Nested immutable value holders reached as CloudAlbumService.PagedResult and so on; only
     * WxPayOrder carries logic, mapping a JSON object onto its fields.
     */
    // Result holders returned by the album service, and the WeChat payment order
    // with its parser in the companion object.
    data class PagedResult<T>(
        val list: List<T>,
        val pageInfo: ApiPageInfo
    )

    data class PinMediaResult(
        val albumRank: Int,
        val isPinned: Boolean
    )

    data class PhotoTempShareResult(
        val shareInfo: JSONObject,
        val photoList: List<ApiMedia>,
        val total: Int
    )

    /**
     * total and unreadCount are stored apart from list, so either may differ from list.size.
     */
    data class NoticeListResult(
        val list: List<ApiNotice>,
        val total: Int,
        val unreadCount: Int,
        val pageInfo: ApiPageInfo
    )

    data class OriginalDownloadAllocation(
        val requestId: String,
        val url: String,
        val serverId: String
    )

    /**
     * packageValue is filled from the JSON key package, and orderNumber from order_number.
     */
    data class WxPayOrder(
        val appid: String,
        val partnerid: String,
        val prepayid: String,
        val packageValue: String,
        val noncestr: String,
        val timestamp: Int,
        val sign: String,
        val orderNumber: String
    ) {
        companion object {
            /**
             * Each field falls back to a default when its lookup yields null, so no field is ever
             * null: missing strings become empty, timestamp becomes 0, and packageValue becomes
             * Sign=WXPay.
             */
            fun from(c: JSONObject) = WxPayOrder(
                appid = flexString(c, "appid") ?: "",
                partnerid = flexString(c, "partnerid") ?: "",
                prepayid = flexString(c, "prepayid") ?: "",
                packageValue = flexString(c, "package") ?: "Sign=WXPay",
                noncestr = flexString(c, "noncestr") ?: "",
                timestamp = flexInt(c, "timestamp") ?: 0,
                sign = flexString(c, "sign") ?: "",
                orderNumber = flexString(c, "order_number") ?: ""
            )
        }
    }

}

/**
 * Returns a new list; empty input gives an empty list. The sort is stable, so full ties keep input
 * order.
 */
fun sortPinnedApiMedia(items: List<ApiMedia>): List<ApiMedia> {
    // 置顶项按相册排序值、创建时间、ID 倒序排在前面，其余项保持原有顺序。
    return items
        .filter { it.isPinned }
        .sortedWith(
            compareByDescending<ApiMedia> { it.albumRank }
                .thenByDescending { it.createdAt }
                .thenByDescending { it.id }
        ) + items.filterNot { it.isPinned }
}

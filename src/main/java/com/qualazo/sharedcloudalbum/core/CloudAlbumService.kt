/*
 * Wraps the album backend's named business actions as suspend calls through ApiClient, each
 * sending an action name and a parameter map. Login-style calls merge the device's session
 * parameters into their values and parse the reply into ApiUser; the rest return nothing or small
 * result types. The avatar upload takes two steps: it asks for an upload URL, then posts the file
 * there and returns the md5 from the reply. The object holds no state, so the caller must pass the
 * token from a login into each later call.
 */
package com.qualazo.sharedcloudalbum.core

import java.io.File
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

}

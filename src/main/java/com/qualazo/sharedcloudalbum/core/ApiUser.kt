/*
 * Maps a server user JSON object into an ApiUser, defaulting missing numbers to zero and missing
 * strings to empty. Identifier fields are read up front because later fields fall back on them:
 * user_id reuses id, the account-link flags are inferred from the phone and WeChat identifiers,
 * and membership expiry becomes null unless it is positive.
 */
package com.qualazo.sharedcloudalbum.core

import org.json.JSONObject

data class ApiUser(
    val id: Int, val userId: Int, var name: String,
    val phone: String, val openid: String, val unionid: String,
    var headImg: String, val initSpace: Long, val useSpace: Long,
    val totalSpace: Long, val invitationUserId: Int,
    val status: Int, val token: String,
    val hasPhone: Boolean, val hasWechat: Boolean, val hasApple: Boolean,
    val photoCount: Int, val videoCount: Int,
    val memberExpireAt: Long?
) {
        companion object {
            fun from(c: JSONObject): ApiUser {
                val id = flexInt(c, "id") ?: 0
                val phone = flexString(c, "phone") ?: ""
                val openid = flexString(c, "openid") ?: ""
                val unionid = flexString(c, "unionid") ?: ""
                // A missing, zero or negative expiry is treated as no membership and stored as
                // null; for example, 5 becomes 5L while 0 becomes null.
                val expireTs = flexInt(c, "member_expire_at") ?: 0
                // Explicit has_* values win whenever present, so a has_phone of 2 still reads true
                // even with an empty phone.
                return ApiUser(
                    id,
                    flexInt(c, "user_id") ?: id,
                    flexString(c, "name") ?: "",
                    phone, openid, unionid,
                    flexString(c, "head_img") ?: "",
                    flexLong(c, "init_space") ?: 0L,
                    flexLong(c, "use_space") ?: 0L,
                    flexLong(c, "total_space") ?: 0L,
                    flexInt(c, "invitation_user_id") ?: 0,
                    flexInt(c, "status") ?: 0,
                    flexString(c, "token") ?: "",
                    // Without explicit flags, infer linked accounts from the identifiers present
                    (flexInt(c, "has_phone") ?: if (phone.isEmpty()) 0 else 1) != 0,
                    (flexInt(c, "has_wechat") ?: if (unionid.isEmpty() && openid.isEmpty()) 0 else 1) != 0,
                    (flexInt(c, "has_apple") ?: 0) != 0,
                    flexInt(c, "photo_count") ?: 0,
                    flexInt(c, "video_count") ?: 0,
                    if (expireTs > 0) expireTs.toLong() else null
                )
            }
        }
    }

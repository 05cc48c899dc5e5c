/*
 * Builds a notice from a server JSON object, filling its top-level fields and flattening four keys
 * from its extra payload into plain properties. Any missing value falls back to 0, an empty string
 * or false.
 */
package com.qualazo.sharedcloudalbum.core

import org.json.JSONObject

/**
 * 用户通知。extra 字段已解析并平铺（request_id / applicant_user_id / status / reason）。
 */
data class ApiNotice(
    val id: Int,
    val type: String,
    val albumCode: String,
    val albumName: String,
    val operatorId: Int = 0,
    val operatorName: String = "",
    val isRead: Boolean = false,
    val createdAt: Int = 0,
    val requestId: Int = 0,
    val applicantUserId: Int = 0,
    val resultStatus: String = "",
    val reason: String = ""
) {
    companion object {
        fun from(c: JSONObject): ApiNotice {
            // extra may arrive as a nested object or as JSON text. Blank text, unparsable text
            // caught by runCatching, or no extra at all gives an empty object, so the four extra
            // fields take their defaults.
            val ex = (c.optJSONObject("extra")
                ?: runCatching { c.flexString("extra")?.takeIf { it.isNotBlank() }?.let(::JSONObject) }
                    .getOrNull()
                ?: JSONObject())
            // is_read counts as read only when it equals 1, so 0, 2 or a missing value all give
            // false.
            return ApiNotice(
                id = c.flexInt("id") ?: 0,
                type = c.flexString("type") ?: "",
                albumCode = c.flexString("album_code") ?: "",
                albumName = c.flexString("album_name") ?: "",
                operatorId = c.flexInt("operator_id") ?: 0,
                operatorName = c.flexString("operator_name") ?: "",
                isRead = (c.flexInt("is_read") ?: 0) == 1,
                createdAt = c.flexInt("c_t") ?: 0,
                requestId = ex.flexInt("request_id") ?: 0,
                applicantUserId = ex.flexInt("applicant_user_id") ?: 0,
                resultStatus = ex.flexString("status") ?: "",
                reason = ex.flexString("reason") ?: ""
            )
        }

        const val TYPE_MEMBER_KICKED = "member_kicked"
        const val TYPE_ALBUM_REMOVED = "album_removed"
    }
}

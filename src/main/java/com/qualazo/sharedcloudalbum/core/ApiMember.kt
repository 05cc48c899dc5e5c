/*
 * Parses one album member from a server JSON object. from reads each snake_case key through the
 * flex readers and falls back to 0 or an empty string, so a missing field never throws. Only role
 * can change after construction.
 */
package com.qualazo.sharedcloudalbum.core

import org.json.JSONObject

/**
 * 相册成员。
 */
data class ApiMember(
    val id: Int,
    val userId: Int,
    val albumCode: String,
    var role: String,
    val userAliasName: String,
    val userName: String = "",
    val headImg: String = "",
    val joinDescription: String = "",
    val managerRemark: String = ""
) {
    companion object {
        /**
         * For example, a role sent as the JSON number 2 becomes the string "2".
         */
        fun from(c: JSONObject) = ApiMember(
            id = c.flexInt("id") ?: 0,
            userId = c.flexInt("user_id") ?: 0,
            albumCode = c.flexString("album_code") ?: "",
            role = c.flexString("role") ?: "",
            userAliasName = c.flexString("user_alias_name") ?: "",
            userName = c.flexString("user_name") ?: "",
            headImg = c.flexString("head_img") ?: "",
            joinDescription = c.flexString("join_description") ?: "",
            managerRemark = c.flexString("manager_remark") ?: ""
        )
    }
}

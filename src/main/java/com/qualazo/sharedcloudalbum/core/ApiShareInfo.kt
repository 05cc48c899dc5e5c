/*
 * Converts a share-settings JSON object into an ApiShareInfo value, using the same field readers
 * and fallbacks as the other API models.
 */
package com.qualazo.sharedcloudalbum.core

import org.json.JSONObject

/** 分享信息 */
data class ApiShareInfo(
    val albumCode: String,
    val shareCode: String,
    val password: String,
    val joinSwitch: String,
    val approve: String,
    val deadlineTime: Int,
    val joinRole: String,
    val status: Int
) {
    companion object {
        /**
         * Unlike deadline_time, status falls back to 1 rather than 0 when absent, so a missing
         * status reads the same as an explicit 1.
         */
        fun from(c: JSONObject) = ApiShareInfo(
            albumCode = c.flexString("album_code") ?: "",
            shareCode = c.flexString("share_code") ?: "",
            password = c.flexString("password") ?: "",
            joinSwitch = c.flexString("join_switch") ?: "",
            approve = c.flexString("approve") ?: "",
            deadlineTime = c.flexInt("deadline_time") ?: 0,
            joinRole = c.flexString("join_role") ?: "",
            status = c.flexInt("status") ?: 1
        )
    }
}

/*
 * Parses one entry of the share list into ApiShareListItem. It mirrors ApiShareInfo, but adds the
 * creation time and leaves out the album code.
 */
package com.qualazo.sharedcloudalbum.core

import org.json.JSONObject

/** 获取分享列表的单项数据 */
data class ApiShareListItem(
    val shareCode: String,
    val password: String,
    val joinSwitch: String,
    val approve: String,
    val joinRole: String,
    val deadlineTime: Int,
    val createdAt: Int,
    val status: Int
) {
    /**
     * Uses shareCode as the item's identity. Two entries that both lack share_code would share the
     * same empty id.
     */
    val id: String get() = shareCode

    companion object {
        /**
         * createdAt is read from the short key c_t, and status falls back to 1, as in
         * ApiShareInfo.
         */
        fun from(c: JSONObject) = ApiShareListItem(
            shareCode = c.flexString("share_code") ?: "",
            password = c.flexString("password") ?: "",
            joinSwitch = c.flexString("join_switch") ?: "",
            approve = c.flexString("approve") ?: "",
            joinRole = c.flexString("join_role") ?: "",
            deadlineTime = c.flexInt("deadline_time") ?: 0,
            createdAt = c.flexInt("c_t") ?: 0,
            status = c.flexInt("status") ?: 1
        )
    }
}

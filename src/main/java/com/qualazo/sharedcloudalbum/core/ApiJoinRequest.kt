/*
 * Builds an immutable join-request record from a JSON object, trying alternate field names in a
 * fixed order and filling defaults when none of them yields a value.
 */
package com.qualazo.sharedcloudalbum.core

import org.json.JSONObject

/**
 * Holds one applicant's request to join an album, with role and status kept as the raw strings
 * read from the JSON.
 */
data class ApiJoinRequest(
    val id: Int,
    val albumCode: String,
    val shareCode: String,
    val applicantUserId: Int,
    val applicantName: String,
    val applicantHead: String,
    val joinDescription: String,
    val role: String,
    val status: String,
    val requestTime: Int,
) {
    companion object {
        /**
         * Key order sets priority, so a payload carrying both request_id and id takes request_id;
         * numeric fields fall back to 0, text fields to empty, and status to "pending".
         */
        fun from(json: JSONObject): ApiJoinRequest {
            return ApiJoinRequest(
                id = json.flexInt("request_id") ?: json.flexInt("id") ?: 0,
                albumCode = json.flexString("album_code").orEmpty(),
                shareCode = json.flexString("share_code").orEmpty(),
                applicantUserId = json.flexInt("applicant_user_id") ?: 0,
                applicantName = json.flexString("applicant_name")
                    ?: json.flexString("user_alias_name")
                    ?: json.flexString("user_name").orEmpty(),
                applicantHead = json.flexString("applicant_head")
                    ?: json.flexString("head_img").orEmpty(),
                joinDescription = json.flexString("join_description")
                    ?: json.flexString("reason").orEmpty(),
                role = json.flexString("role").orEmpty(),
                status = json.flexString("status") ?: "pending",
                requestTime = json.flexInt("request_time") ?: json.flexInt("c_t") ?: 0
            )
        }
    }
}

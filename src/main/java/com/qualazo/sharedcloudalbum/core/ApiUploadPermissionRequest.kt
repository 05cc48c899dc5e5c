/*
 * Builds an upload-permission request record from a server JSON object, trying alternate key names
 * for most fields and filling any value still missing with a default, so no field is left null.
 */
package com.qualazo.sharedcloudalbum.core

import org.json.JSONObject

data class ApiUploadPermissionRequest(val id: Int, val albumCode: String, val applicantUserId: Int, val applicantName: String, val applicantHead: String, val reason: String, val status: String, val requestTime: Int) {
        companion object {
            fun from(c: JSONObject): ApiUploadPermissionRequest {
                // The applicant id is read first because the fallback name is built from it; for
                // example, id 42 with no name keys gives 用户42.
                val userId = flexInt(c, "applicant_user_id") ?: 0
                return ApiUploadPermissionRequest(
                    flexInt(c, "id") ?: flexInt(c, "request_id") ?: 0,
                    flexString(c, "album_code") ?: "",
                    userId,
                    flexString(c, "applicant_name") ?: flexString(c, "user_alias_name") ?: flexString(c, "user_name") ?: "用户$userId",
                    flexString(c, "applicant_head") ?: flexString(c, "head_img") ?: "",
                    flexString(c, "reason") ?: flexString(c, "join_description") ?: "",
                    flexString(c, "status") ?: "",
                    flexInt(c, "request_time") ?: flexInt(c, "c_t") ?: 0
                )
            }
        }
    }

/*
 * Builds a share result from a JSON object, using an empty string or a zero deadline wherever a
 * field reads back as null.
 */
package com.qualazo.sharedcloudalbum.core

import org.json.JSONObject

data class ApiShareResult(
    val shareCode: String,
    val password: String,
    val deadline: Int,
) {
    companion object {
        fun from(c: JSONObject) = ApiShareResult(
            shareCode = c.flexString("share_code") ?: "",
            password = c.flexString("password") ?: "",
            deadline = c.flexInt("deadline") ?: 0,
        )
    }
}

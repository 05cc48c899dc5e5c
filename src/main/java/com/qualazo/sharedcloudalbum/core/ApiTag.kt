/*
 * Reads a tag's id, name and color from JSON, using zero or an empty string when a field is null.
 */
package com.qualazo.sharedcloudalbum.core

import org.json.JSONObject

data class ApiTag(
    val id: Int,
    val tagName: String,
    val color: String,
) {
    companion object {
        fun from(c: JSONObject) = ApiTag(
            id = c.flexInt("id") ?: 0,
            tagName = c.flexString("tag_name") ?: "",
            color = c.flexString("color") ?: "",
        )
    }
}

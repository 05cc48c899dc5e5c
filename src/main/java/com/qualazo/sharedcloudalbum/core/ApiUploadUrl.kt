/*
 * Parses the server's upload target into a URL and disk pair, accepting either key name for each.
 */
package com.qualazo.sharedcloudalbum.core

import org.json.JSONObject

data class ApiUploadUrl(val url: String, val disk: String) {
        companion object {
            fun from(c: JSONObject): ApiUploadUrl {
                // The payload may be wrapped in a "data" object
                val data = c.optJSONObject("data")
                // Recursion unwraps each nested "data" level before any fields are read.
                if (data != null) return from(data)
                return ApiUploadUrl(
                    flexString(c, "url") ?: flexString(c, "upload_url") ?: "",
                    flexString(c, "disk") ?: flexString(c, "disk_id") ?: ""
                )
            }
        }
    }

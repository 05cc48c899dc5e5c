/*
 * Type-tolerant readers for org.json values: each returns null, or an empty array, instead of
 * throwing when a key is missing or holds an unexpected type, and callers supply their own
 * defaults.
 */
package com.qualazo.sharedcloudalbum.core

import org.json.JSONArray
import org.json.JSONObject

/**
 * JSON → 数据类 解析工具。
 */

fun JSONObject.flexInt(key: String): Int? = ApiClient.flexInt(opt(key))
/**
 * A string like "12.9" fails toLongOrNull, then parses as a double and truncates to 12.
 */
fun JSONObject.flexLong(key: String): Long? = when (val v = opt(key)) {
    is Number -> v.toLong()
    is String -> v.toLongOrNull() ?: v.toDoubleOrNull()?.toLong()
    is Boolean -> if (v) 1L else 0L
    else -> null
}

fun JSONObject.flexString(key: String): String? = when (val v = opt(key)) {
    is String -> v
    is Int, is Long, is Double, is Boolean -> v.toString()
    else -> null
}

fun Any?.asJsonArray(): JSONArray = this as? JSONArray ?: JSONArray()

fun <T> JSONArray.mapObjects(transform: (JSONObject) -> T): List<T> {
    val result = ArrayList<T>(length())
    for (i in 0 until length()) {
        // Non-object entries are skipped, so the list may be shorter than length().
        optJSONObject(i)?.let { result.add(transform(it)) }
    }
    return result
}

// Function forms of the helpers above, as the model parsers and the service call them.
@JvmName("flexIntOf") fun flexInt(c: JSONObject, key: String): Int? = c.flexInt(key)
@JvmName("flexLongOf") fun flexLong(c: JSONObject, key: String): Long? = c.flexLong(key)
@JvmName("flexStringOf") fun flexString(c: JSONObject, key: String): String? = c.flexString(key)
@JvmName("asJsonArrayOf") fun asJsonArray(value: Any?): JSONArray = value.asJsonArray()

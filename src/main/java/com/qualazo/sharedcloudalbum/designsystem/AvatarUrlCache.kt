/*
 * Keeps URL strings in an in-memory map by key. A null URL never overwrites an entry, and
 * invalidate drops it.
 */
package com.qualazo.sharedcloudalbum.designsystem

object AvatarUrlCache {
    private val map = HashMap<String, String>()

    fun url(key: String): String? = map[key]

    fun set(url: String?, key: String) { url?.let { map[key] = it } }

    fun invalidate(key: String) { map.remove(key) }
}

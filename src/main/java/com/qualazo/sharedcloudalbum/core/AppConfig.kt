/*
 * Holds the app's identifiers and service base URLs, and builds mini program page paths that carry
 * album and share codes.
 */
package com.qualazo.sharedcloudalbum.core

object AppConfig {
    const val APPID = "YOUR_APP_ID"
    // System property "sharedcloudalbum.server" (e.g. http://127.0.0.1:8080) points every base at one server.
    private val server: String? get() = System.getProperty("sharedcloudalbum.server")
    /**
     * Each base URL is a getter, so the property is reread on every access; once set, calls go to
     * that server's /user/, /api/, /resource/ or /ip/ path.
     */
    val USER_BASE_URL get() = server?.let { "$it/user/" } ?: "https://userapi.cloudalbum.example/"
    val BUSINESS_BASE_URL get() = server?.let { "$it/api/" } ?: "https://wapi2.cloudalbum.example/api/"
    val RESOURCE_BASE_URL get() = server?.let { "$it/resource/" } ?: "https://wresource2.cloudalbum.example/"
    const val WECHAT_APP_ID = "YOUR_WECHAT_APP_ID"
    const val WECHAT_MINI_PROGRAM_APP_ID = "YOUR_WECHAT_MINI_PROGRAM_APP_ID"
    const val WECHAT_MINI_PROGRAM_ORIGINAL_ID = "YOUR_WECHAT_MINI_PROGRAM_ORIGINAL_ID"
    const val WECHAT_MINI_PROGRAM_TYPE = 0
    val NETWORK_INFO_URL get() = server?.let { "$it/ip/" } ?: "https://ip2.cloudalbum.example/"

    val hasValidAppID: Boolean
        get() = APPID.isNotEmpty()

    fun wechatMiniProgramPath(
        albumCode: String,
        shareCode: String,
        password: String,
        albumType: Int,
    ): String {
        // albumType 1 opens the albums page; any other value opens the photos page.
        val page = if (albumType == 1) "pages/albums/albums" else "pages/photos/photos"
        var path = "$page?album_code=$albumCode&share_code=$shareCode"
        // For example, album type 2, album code A1, share code S and password p give
        // pages/photos/photos?album_code=A1&share_code=S&password=p.
        if (password.isNotEmpty()) {
            path += "&password=$password"
        }
        return path
    }
}

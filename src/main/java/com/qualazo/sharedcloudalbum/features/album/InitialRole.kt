/*
 * Initial member roles, each pairing a display title and hint with the string value sent to the
 * API.
 */
package com.qualazo.sharedcloudalbum.features.album

internal enum class InitialRole(val title: String, val hint: String, val apiValue: String) {
    ADMIN("管理员", "可管理内容与成员", "admin"),
    UPLOADER("上传成员", "可上传内容", "upload_member"),
    VIEWER("浏览成员", "仅可查看内容", "view_member")
}

/*
 * Maps album role strings to display labels, permission text and capability checks. "member" and
 * "non_upload_member" are treated as aliases of the upload and view member roles.
 */
package com.qualazo.sharedcloudalbum.core

import kotlin.math.max

object AlbumRole {
    /**
     * Leaves out "owner" and both alias roles.
     */
    val assignable: List<String> = listOf("admin", "upload_member", "view_member")

    // Unknown roles are shown as-is; an empty role falls back to the upload member label.
    fun label(role: String): String = when (role) {
        "owner" -> "创建人"
        "admin" -> "管理员"
        "upload_member", "member" -> "上传成员"
        "view_member", "non_upload_member" -> "浏览成员"
        else -> role.ifEmpty { "上传成员" }
    }

    /**
     * Unknown and empty roles get the upload member permission text.
     */
    fun permission(role: String): String = when (role) {
        "owner", "admin" -> "可管理相册所有内容"
        "upload_member", "member" -> "可上传和查看内容"
        "view_member", "non_upload_member" -> "获得分享的人可浏览"
        else -> "可上传和查看内容"
    }

    fun canManage(role: String): Boolean = role == "owner" || role == "admin"

    fun isMember(role: String): Boolean = role in setOf("owner", "admin", "upload_member", "member", "view_member", "non_upload_member")

    fun canUpload(role: String): Boolean = role in setOf("owner", "admin", "upload_member", "member")

    /**
     * Among member roles, this is true exactly for those where canUpload is false.
     */
    fun canRequestUpload(role: String): Boolean = role == "view_member" || role == "non_upload_member"

    /**
     * Zero or negative counts show as 1.
     */
    fun displayMemberCount(userNum: Int): Int = max(1, userNum)
}

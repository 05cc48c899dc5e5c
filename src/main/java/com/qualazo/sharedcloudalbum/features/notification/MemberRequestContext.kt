package com.qualazo.sharedcloudalbum.features.notification

/**
 * 成员申请上下文
 *
 * @param albumCode 包编码
 * @param albumType 包类型
 * @param ownerUserID 群主UserID
 * @param currentRole 当前用户在包中的角色
 */
internal data class MemberRequestContext(
    val albumCode: String,
    val albumType: Int,
    val ownerUserID: Int,
    val currentRole: String
)

/*
 * Names the three actions held until the user accepts the agreement.
 */
package com.qualazo.sharedcloudalbum.features.login

/** 需同意协议后的挂起操作 */
internal enum class PendingAgreementAction {
    WECHAT_LOGIN,
    GET_CODE,
    LOGIN
}

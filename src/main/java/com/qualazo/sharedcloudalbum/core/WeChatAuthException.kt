/*
 * Sealed WeChat authorization failures, each with a user-facing message. SendFailed appends a
 * non-empty detail to its fixed prefix, while Denied uses the detail itself as the whole message
 * and falls back to fixed text only when it is empty.
 */
package com.qualazo.sharedcloudalbum.core

/** 微信授权错误。 */
sealed class WeChatAuthException(message: String) : Exception(message) {
    class NotInstalled : WeChatAuthException("请先安装微信")
    class AuthInProgress : WeChatAuthException("微信登录处理中")
    class SendFailed(detail: String) : WeChatAuthException(
        if (detail.isEmpty()) "微信授权请求发送失败" else "微信授权请求发送失败：$detail",
    )
    class Cancelled : WeChatAuthException("已取消微信登录")
    class Denied(detail: String) : WeChatAuthException(
        if (detail.isEmpty()) "微信授权失败" else detail,
    )
    class InvalidResponse : WeChatAuthException("微信授权响应无效")
    class MissingCode : WeChatAuthException("微信未返回授权码")
    class StateMismatch : WeChatAuthException("微信授权状态校验失败")
}

package com.qualazo.sharedcloudalbum.features.login

/**
 * 登录步骤：微信授权 -> 手机号登录 -> 输入验证码
 */

internal enum class LoginStep {
    /**
     * Constants are declared in the same order as the login steps.
     */
    WECHAT,
    PHONE,
    CODE
}

/*
 * Wraps requestCode: only on success does it set countdown to 60 and clear codeExpired, so a
 * failed request leaves both untouched.
 */
package com.qualazo.sharedcloudalbum.features.login

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

/** 请求验证码，成功后启动倒计时并清除验证码过期状态 */
internal suspend fun requestCodeCountdown(
    phoneDigits: MutableState<String>,
    errorText: MutableState<String>,
    countdown: MutableIntState,
    codeExpired: MutableState<Boolean>
) {
    val success = requestCode(phoneDigits, errorText)
    if (success) {
        countdown.intValue = 60
        codeExpired.value = false
    }
}

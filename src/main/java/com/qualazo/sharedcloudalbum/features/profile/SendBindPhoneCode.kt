/*
 * Requests a verification code for the current phone value and reports the outcome through Compose
 * state: the sending flag, the error text and the resend countdown.
 */
package com.qualazo.sharedcloudalbum.features.profile

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.qualazo.sharedcloudalbum.core.CloudAlbumService
import com.qualazo.sharedcloudalbum.core.apiMessage

internal suspend fun sendBindPhoneCode(
    isSending: MutableState<Boolean>,
    phone: MutableState<String>,
    errorText: MutableState<String?>,
    countdown: MutableIntState,
) {
    isSending.value = true
    try {
        CloudAlbumService.sendCode(phone.value)
        errorText.value = null
        // The countdown starts at 60 only after a successful send, and a failure leaves it as it
        // was.
        countdown.intValue = 60
    } catch (error: Exception) {
        errorText.value = apiMessage(error, "验证码发送失败")
    } finally {
        // Clearing the flag in finally re-enables sending whether or not the request threw.
        isSending.value = false
    }
}

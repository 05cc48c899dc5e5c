/*
 * Submits phone and code through onBind and keeps the submitting flag set while it waits.
 */
package com.qualazo.sharedcloudalbum.features.profile

import androidx.compose.runtime.MutableState

internal suspend fun submitBindPhone(
    onBind: suspend (String, String) -> String?,
    onDismiss: () -> Unit,
    isSubmitting: MutableState<Boolean>,
    phone: MutableState<String>,
    code: MutableState<String>,
    errorText: MutableState<String?>,
) {
    isSubmitting.value = true
    val error = onBind(phone.value, code.value)
    isSubmitting.value = false
    // A non-null result is an error message to show, and null means success and closes the dialog.
    if (error != null) errorText.value = error else onDismiss()
}

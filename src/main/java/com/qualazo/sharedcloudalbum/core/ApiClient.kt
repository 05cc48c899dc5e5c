package com.qualazo.sharedcloudalbum.core

/**
 * Only ApiException text reaches the caller; any other throwable yields fallback.
 */
fun Throwable.apiMessage(fallback: String): String =
    (this as? ApiException)?.message ?: fallback

/*
 * Bundles a prompt's title, message, confirm label, destructive flag and callback.
 */
package com.qualazo.sharedcloudalbum.features.profile

internal data class BindConfirm(
    val title: String,
    val message: String,
    val confirmLabel: String,
    val isDestructive: Boolean,
    val action: () -> Unit,
)

/*
 * Pairs a title with its value text to form one row of profile info.
 */
package com.qualazo.sharedcloudalbum.components

data class UserProfileInfoRow(
    val title: String,
    val value: String
)

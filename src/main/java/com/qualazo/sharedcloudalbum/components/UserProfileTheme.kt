package com.qualazo.sharedcloudalbum.components

import androidx.compose.ui.graphics.Color

/**
 * 个人中心主题色
 */
data class UserProfileTheme(
    val primaryColor: Color,
    val secondaryColor: Color,
    val auxiliaryColor: Color
)

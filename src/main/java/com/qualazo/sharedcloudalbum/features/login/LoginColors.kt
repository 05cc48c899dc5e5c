/*
 * Holds the fixed Compose colors for the login screens in one object, so every login view reads
 * the same values.
 */
package com.qualazo.sharedcloudalbum.features.login

import androidx.compose.ui.graphics.Color

/** 登录页颜色统一管理 */
internal object LoginColors {
    /**
     * title, inputText and dialogTitle share this value; edit them together to keep them matching.
     */
    val title = Color(0xFF1E1E1E)
    val subtitle = Color(0xFFA8A08D)
    val inputText = Color(0xFF1E1E1E)
    val placeholder = Color(0xFFA8A08D)
    val agreementText = Color(0xFFA19984)
    /**
     * agreementLink, resendText and dialogLink use the same value.
     */
    val agreementLink = Color(0xFF676256)
    val checkmarkStroke = Color(0xFFC9C2B3)
    val checkmarkFill = Color(0xFFA69F8B)
    val dividerText = Color(0xFFA8A08D)
    val countdownText = Color(0xFFA19984)
    val resendText = Color(0xFF676256)
    val dialogTitle = Color(0xFF1E1E1E)
    val dialogLink = Color(0xFF676256)
    val dialogConfirm = Color(0xFF0A84FF)
    val wechatGreen = Color(0xFF07C769)
    val inputBackground = Color(0xFFF1EFEC)
    val buttonEnabled = Color(0xFFA19984)
    val buttonDisabled = Color(0xFFDAD5C8)
    val divider = Color(0xFFEDEAE4)
    val error = Color(0xFFEF4444)
}

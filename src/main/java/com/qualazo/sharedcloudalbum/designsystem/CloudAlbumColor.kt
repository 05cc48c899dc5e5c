/*
 * Holds the app's fixed colors as ARGB values in one object, grouped into brand, gray scale,
 * backgrounds, text roles and membership screens. The text, separator and border roles reuse the
 * grays, so changing a gray shade changes them too.
 */
package com.qualazo.sharedcloudalbum.designsystem

import androidx.compose.ui.graphics.Color

object CloudAlbumColor {
    val primary = Color(0xFFFEDE41)
    val secondary = Color(0xFF12B886)
    val accent = Color(0xFFF59F00)
    val danger = Color(0xFFEF4444)
    val interactive = Color(0xFF007AFF)

    val gray100 = Color(0xFFF3F4F6)
    val gray200 = Color(0xFFE5E7EB)
    val gray300 = Color(0xFFD1D5DB)
    val gray400 = Color(0xFF9CA3AF)
    val gray500 = Color(0xFF6B7280)
    val gray700 = Color(0xFF4B5563)
    val gray900 = Color(0xFF1F2937)

    val background = Color(0xFFF6F8FB)
    val settingsBackground = Color(0xFFEDF1F4)
    val profileBackground = Color(0xFFF5F5F5)
    val surface = Color(0xFFFFFFFF)

    /**
     * These stay below the grays because object fields initialize top to bottom. Moved above them,
     * they would read an unset value.
     */
    val textPrimary = gray900
    val textSecondary = gray500
    val textTertiary = gray400
    val textMuted = gray700
    val separator = gray200
    val border = gray300
    val textHint = Color(0xFFC9D0D6)
    val settingsSectionLabel = Color(0xFF8F96A1)
    val settingsValue = Color(0xFF737B86)
    val tabTextSelected = Color(0xFF1F2024)
    val tabTextUnselected = Color(0xFF97A1B0)

    /**
     * The membership colors stand alone rather than reusing the gray or brand values.
     */
    val memberBenefitText = Color(0xFF5E4001)
    val memberBackground = Color(0xFFFFF9E6)
    val memberPageGradient = Color(0xFFFFF5CC)
    val planPrice = Color(0xFFE53E3E)
    val memberCTAText = Color(0xFF6E4B26)
    val memberInfoText = Color(0xFF957635)

    val memberCardTop = Color(0xFFFFF7E2)
    val memberCardBorder = Color(0xFFF3F6F8)
    val memberCardShadow = Color(0xFFC2CCD7)
}

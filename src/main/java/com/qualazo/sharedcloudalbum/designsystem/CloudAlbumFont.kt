/*
 * Defines one font family from six bundled weights and every text style built on it, each varying
 * only size and weight. Styles are plain vals read directly, with sizes from 10 sp to 32 sp. A
 * style with the same values as another is still a separate object, so editing one leaves the
 * other as it is.
 */
package com.qualazo.sharedcloudalbum.designsystem

import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.qualazo.sharedcloudalbum.R

object CloudAlbumFont {
    /**
     * Compose picks among these six files by weight. The SemiBold (600) styles below have no file
     * of their own, so they resolve to a neighbouring weight.
     */
    val family = FontFamily(
        Font(R.font.harmonyos_sans_thin, FontWeight.Thin),
        Font(R.font.harmonyos_sans_light, FontWeight.Light),
        Font(R.font.harmonyos_sans_regular, FontWeight.Normal),
        Font(R.font.harmonyos_sans_medium, FontWeight.Medium),
        Font(R.font.harmonyos_sans_bold, FontWeight.Bold),
        Font(R.font.harmonyos_sans_black, FontWeight.Black)
    )

    /**
     * At 28 sp this is the largest heading; only price is bigger.
     */
    val largeTitle = TextStyle(
        fontSize = 28.sp,
        fontWeight = FontWeight.Bold,
        fontFamily = family
    )
    val title = TextStyle(
        fontSize = 22.sp,
        fontWeight = FontWeight.Bold,
        fontFamily = family
    )
    val title3 = TextStyle(
        fontSize = 20.sp,
        fontWeight = FontWeight.SemiBold,
        fontFamily = family
    )
    val title4 = TextStyle(
        fontSize = 18.sp,
        fontWeight = FontWeight.Bold,
        fontFamily = family
    )
    /**
     * Declared after title4, but at 24 sp it sits between largeTitle (28) and title (22).
     */
    val title2 = TextStyle(
        fontSize = 24.sp,
        fontWeight = FontWeight.Bold,
        fontFamily = family
    )
    /**
     * The largest style at 32 sp, shown beside priceCurrency at half that size.
     */
    val price = TextStyle(
        fontSize = 32.sp,
        fontWeight = FontWeight.Bold,
        fontFamily = family
    )
    val priceCurrency = TextStyle(
        fontSize = 16.sp,
        fontWeight = FontWeight.Medium,
        fontFamily = family
    )
    val benefitTitle = TextStyle(
        fontSize = 16.sp,
        fontWeight = FontWeight.Bold,
        fontFamily = family
    )
    /**
     * At 17 sp it falls between benefitTitle (16) and title4 (18).
     */
    val heading = TextStyle(
        fontSize = 17.sp,
        fontWeight = FontWeight.SemiBold,
        fontFamily = family
    )
    /**
     * The 14 suffix marks size: body is 15 sp, and body14 is one step smaller.
     */
    val body14 = TextStyle(fontSize = 14.sp, fontWeight = FontWeight.Normal, fontFamily = family)
    val body14Medium = TextStyle(
        fontSize = 14.sp,
        fontWeight = FontWeight.Medium,
        fontFamily = family
    )
    val body = TextStyle(fontSize = 15.sp, fontWeight = FontWeight.Normal, fontFamily = family)
    val bodyMedium = TextStyle(
        fontSize = 15.sp,
        fontWeight = FontWeight.Medium,
        fontFamily = family
    )
    val bodyStrong = TextStyle(
        fontSize = 15.sp,
        fontWeight = FontWeight.SemiBold,
        fontFamily = family
    )
    val bodyBold = TextStyle(
        fontSize = 15.sp,
        fontWeight = FontWeight.Bold,
        fontFamily = family
    )
    /**
     * Same size and weight as bodyStrong, kept apart so each can change alone.
     */
    val cardTitle = TextStyle(
        fontSize = 15.sp,
        fontWeight = FontWeight.SemiBold,
        fontFamily = family
    )
    val buttonPrimary = TextStyle(
        fontSize = 16.sp,
        fontWeight = FontWeight.SemiBold,
        fontFamily = family
    )
    /**
     * Same values as priceCurrency: 16 sp Medium.
     */
    val settingsLabel = TextStyle(
        fontSize = 16.sp,
        fontWeight = FontWeight.Medium,
        fontFamily = family
    )
    val label = TextStyle(
        fontSize = 13.sp,
        fontWeight = FontWeight.Medium,
        fontFamily = family
    )
    val labelStrong = TextStyle(
        fontSize = 13.sp,
        fontWeight = FontWeight.SemiBold,
        fontFamily = family
    )
    /**
     * Numeric suffixes give the size: caption13 is 13 sp and caption11 is 11 sp, around caption's
     * 12.
     */
    val caption13 = TextStyle(fontSize = 13.sp, fontWeight = FontWeight.Normal, fontFamily = family)
    val caption11 = TextStyle(fontSize = 11.sp, fontWeight = FontWeight.Normal, fontFamily = family)
    val caption = TextStyle(fontSize = 12.sp, fontWeight = FontWeight.Normal, fontFamily = family)
    val captionMedium = TextStyle(
        fontSize = 12.sp,
        fontWeight = FontWeight.Medium,
        fontFamily = family
    )
    val captionStrong = TextStyle(
        fontSize = 12.sp,
        fontWeight = FontWeight.SemiBold,
        fontFamily = family
    )
    /**
     * Despite the caption name, this matches buttonPrimary at 16 sp SemiBold.
     */
    val caption16Strong = TextStyle(
        fontSize = 16.sp,
        fontWeight = FontWeight.SemiBold,
        fontFamily = family
    )
    /**
     * At 10 sp this is the smallest size in the scale.
     */
    val micro = TextStyle(fontSize = 10.sp, fontWeight = FontWeight.Normal, fontFamily = family)
    val microBold = TextStyle(
        fontSize = 10.sp,
        fontWeight = FontWeight.Bold,
        fontFamily = family
    )
}

/*
 * Shows the raw digit string through formatPhoneDigits without changing the stored value, and maps
 * cursor positions both ways so edits land on the right digit.
 */
package com.qualazo.sharedcloudalbum.features.login

import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.input.OffsetMapping
import androidx.compose.ui.text.input.TransformedText
import androidx.compose.ui.text.input.VisualTransformation

/**
 * VisualTransformation：用 formatPhoneDigits 格式化纯数字手机号，
 * 并在第3位和第7位数字后的分隔符处映射光标位置
 */
internal object PhoneNumberVisualTransformation : VisualTransformation {
    override fun filter(text: AnnotatedString): TransformedText {
        val digits = text.text
        val formatted = formatPhoneDigits(digits)
        val len = text.length
        val outLen = formatted.length

        val offsetMapping = object : OffsetMapping {
            override fun originalToTransformed(offset: Int): Int {
                val o = offset.coerceIn(0, len)
                return when {
                    // Offsets 0–3 stay put, 4–7 move past one separator and later ones past two;
                    // e.g. 5 maps to 6. Capping at outLen keeps short inputs in range.
                    o <= 3 -> o
                    o <= 7 -> o + 1
                    else -> o + 2
                }.coerceAtMost(outLen)
            }
            override fun transformedToOriginal(offset: Int): Int {
                val o = offset.coerceIn(0, outLen)
                // Inverse mapping, e.g. transformed 9 maps back to 7; coerceIn keeps the result
                // within the raw text.
                return when {
                    o <= 3 -> o
                    o <= 8 -> o - 1
                    else -> o - 2
                }.coerceIn(0, len)
            }
        }
        return TransformedText(AnnotatedString(formatted), offsetMapping)
    }
}

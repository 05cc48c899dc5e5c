/*
 * Turns picked image bytes into a small square JPEG in the app cache and returns that file, or
 * null when decoding, cropping or writing throws.
 */
package com.qualazo.sharedcloudalbum.features.profile

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.File

/** 头像：解码、居中裁成正方形、缩到不超过 512px，写成 JPEG 放进 cacheDir；任何失败返回 null */
internal fun prepareAvatarFile(context: Context, raw: ByteArray): File? {
    return try {
        val source = BitmapFactory.decodeByteArray(raw, 0, raw.size) ?: return null
        val side = minOf(source.width, source.height)
        // The crop keeps the middle of the longer side: a 1200x800 image gives side 800, x offset
        // 200 and y offset 0.
        val square = Bitmap.createBitmap(source, (source.width - side) / 2, (source.height - side) / 2, side, side)
        val scaled = if (side > 512) Bitmap.createScaledBitmap(square, 512, 512, true) else square
        // The millisecond timestamp gives each call its own file name.
        val file = File(context.cacheDir, "avatar_${System.currentTimeMillis()}.jpg")
        file.outputStream().use { scaled.compress(Bitmap.CompressFormat.JPEG, 85, it) }
        file
    } catch (_: Exception) {
        null
    }
}

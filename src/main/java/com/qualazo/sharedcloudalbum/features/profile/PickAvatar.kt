package com.qualazo.sharedcloudalbum.features.profile

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.compose.runtime.MutableState
import com.qualazo.sharedcloudalbum.core.CloudAlbumService
import com.qualazo.sharedcloudalbum.core.SessionStore
import com.qualazo.sharedcloudalbum.core.apiMessage
import com.qualazo.sharedcloudalbum.designsystem.AvatarUrlCache
import java.io.File
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun pickAvatar(
    session: SessionStore,
    context: Context,
    uri: Uri,
    avatarBitmap: MutableState<Bitmap?>,
    errorText: MutableState<String>,
) {
    // Declared outside the try, so the finally below removes a prepared file on every path.
    var file: File? = null
    try {
        val raw = withContext(Dispatchers.IO) {
            // An unreadable URI ends quietly without uploading anything.
            context.contentResolver.openInputStream(uri)?.use { it.readBytes() }
        } ?: return // couldn't read the picked image
        file = withContext(Dispatchers.IO) {
            prepareAvatarFile(context, raw)
        } ?: return // no avatar file was prepared
        // The returned md5 is the avatar key passed to the profile, cache and session.
        val md5 = CloudAlbumService.uploadAvatar(session.token, file)
        CloudAlbumService.updateProfile(session.token, null, md5)
        // drop any cached URL for this avatar key
        AvatarUrlCache.invalidate(md5)
        session.updateProfile(null, md5)
        // Decoded before deletion, since the bitmap is read from the prepared file.
        avatarBitmap.value = BitmapFactory.decodeFile(file.path)
    } catch (error: Exception) {
        if (error is CancellationException) throw error
        errorText.value = apiMessage(error, "头像上传失败")
    } finally {
        file?.delete()
    }
}

/*
 * Drives, in one coroutine, the CloudAlbumService calls that no screen test reaches: unionid
 * login, WeChat binding, upload, access URL, tagged collecting, the tag list and account deletion.
 * Each step uses the token, album code or image id returned by the step before it, so the order
 * matters.
 */
package com.qualazo.sharedcloudalbum.core

import com.qualazo.sharedcloudalbum.AppTestBase
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** The service calls that no screen makes still work against the backend. */
class ServiceCallsTest : AppTestBase() {
    @Test
    fun callsWithNoScreenWork() = runBlocking {
        val wechatUser = CloudAlbumService.unionidLogin("union-1", "openid-1")
        // A second login with the same unionid must return the same user, not create a new one.
        assertEquals(wechatUser.id, CloudAlbumService.unionidLogin("union-1", "openid-1").id)
        val user = newUser("13800000001")
        assertTrue(CloudAlbumService.bindWechat(user.token, "union-2", "openid-2").hasWechat)
        val album = CloudAlbumService.createAlbum(user.token, "家庭")
        val file = File.createTempFile("photo", ".jpg").apply { writeBytes(ByteArray(32) { it.toByte() }) }
        val imgId = CloudAlbumService.uploadMedia(user.token, album, "p.jpg", "image/jpeg", file, file.length()).imgId
        // single() also fails unless the upload is the only item in the new album.
        val media = CloudAlbumService.albumContentPage(user.token, album).list.single()
        assertTrue(CloudAlbumService.accessUrl(user.token, album, media.imgCode).startsWith("http"))
        CloudAlbumService.collectMedia(user.token, album, listOf(imgId), tagId = 3)
        // The tag list holds just the tag id used when collecting.
        assertEquals(listOf(3), CloudAlbumService.tagList(user.token).map { it.id })
        CloudAlbumService.deleteAccount(user.token)
        // Once the account is deleted, its token is refused as Unauthorized.
        assertTrue(runCatching { CloudAlbumService.access(user.token) }.exceptionOrNull() is ApiException.Unauthorized)
    }
}

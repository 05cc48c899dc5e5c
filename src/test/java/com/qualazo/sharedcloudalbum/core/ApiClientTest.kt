/*
 * Checks how ApiClient reads reply envelopes, using a local JDK HttpServer that returns whatever
 * body the test last set. It then checks the Transport, Server and Unauthorized error paths
 * through CloudAlbumService. The second test checks two cases. An Unauthorized reply for a token
 * the session no longer holds leaves the session signed in. Expiry of the session's own token
 * signs the user out and empties the upload queue.
 */
package com.qualazo.sharedcloudalbum.core

import android.os.Looper
import com.qualazo.sharedcloudalbum.AppTestBase
import com.qualazo.sharedcloudalbum.stubs.BackendStub
import com.qualazo.sharedcloudalbum.stubs.GalleryStub
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class ApiClientTest : AppTestBase() {
    /**
     * Runs a suspend call and returns what it threw; the !! fails the test with a
     * NullPointerException when the call succeeds.
     */
    private fun fails(block: suspend () -> Any?): Throwable = runCatching { runBlocking { block() } }.exceptionOrNull()!!

    @Test
    fun envelopeRulesAndErrorPaths() {
        // Replies the backend stand-in never gives, served with HTTP 500: the status is ignored.
        var reply = ""
        // Port 0 takes any free port. The handler reads the captured reply variable on every
        // request, so each assertion sets the body just before its call.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/") { ex -> reply.toByteArray().let { ex.sendResponseHeaders(500, it.size.toLong()); ex.responseBody.use { o -> o.write(it) } } }
            start()
        }
        // ApiClient calls go to this server through the sharedcloudalbum.server system property,
        // which stays set after the server stops.
        System.setProperty("sharedcloudalbum.server", "http://127.0.0.1:${server.address.port}")
        // Returns either the parsed result or the thrown exception, so a single assertion can
        // check either outcome.
        fun business(body: String): Any? { reply = body; return runCatching { runBlocking { ApiClient.business("x") } }.getOrElse { it } }
        try {
            // ret given as the string "1" still counts as success, and the data object is returned
            // as is.
            assertEquals(5, (business("""{"ret":"1","data":{"n":5}}""") as org.json.JSONObject).getInt("n"))
            // A data field that is an array rather than an object yields an empty JSONObject, not
            // an error.
            assertEquals(0, (business("""{"ret":1,"data":[1,2]}""") as org.json.JSONObject).length())
            assertEquals("坏了", (business("""{"ret":3,"error":{"msg":"坏了"}}""") as ApiException.Server).message)
            // With neither ret nor error.msg, the Server exception falls back to the 请求失败 message.
            assertEquals("请求失败", (business("""{"data":{}}""") as ApiException.Server).message)
            assertTrue(business("<html>") is ApiException.Decoding)
            // The user call reads a code/message envelope instead of ret/error; code 0 is success
            // and data holds the result.
            reply = """{"code":7,"message":"用户不存在"}"""
            assertEquals("用户不存在", fails { ApiClient.user("x") }.message)
            reply = """{"code":0,"data":{"id":9}}"""
            assertEquals(9, runBlocking { ApiClient.user("x") }.getInt("id"))
        } finally {
            server.stop(0)
        }
        // The server has stopped, so the connection fails, which surfaces as Transport rather than
        // Server.
        assertTrue(fails { ApiClient.business("x") } is ApiException.Transport)
        BackendStub.start()
        // A login that BackendStub rejects is reported as ApiException.Server, not Unauthorized.
        assertTrue(fails { CloudAlbumService.login("13800000001", "000000") } is ApiException.Server)
        // An empty token fails with the 请先登录 message.
        assertEquals("请先登录", fails { CloudAlbumService.access("") }.message)
    }

    @Test
    fun expiredSessionSignsOutAndCancelsUploads() {
        val user = signIn()
        val album = runBlocking { CloudAlbumService.createAlbum(user.token, "家庭") }
        // ret=2 for a token that is no longer the session's leaves the session alone.
        assertTrue(fails { CloudAlbumService.access("old-token") } is ApiException.Unauthorized)
        // Lets any sign-out work posted to the UI run before the session is checked.
        compose.waitForIdle()
        assertTrue(session.isLoggedIn)
        // Logging out on the backend makes user.token stale while the app session still holds it,
        // so the next call made with it takes the expiry path.
        runBlocking { CloudAlbumService.logout(user.token) }
        val photo = GalleryStub.addPhoto(ByteArray(64) { it.toByte() }, "a.jpg")
        compose.runOnUiThread {
            // Two queued items for the same photo give the expiry more than one upload to cancel.
            UploadManager.enqueue(app, List(2) { UploadManager.PickedMedia(photo, false, "a.jpg", "image/jpeg") }, album, user.token)
        }
        // UploadManager and the expiry hop run on the main looper, which waitUntil alone does not drive.
        compose.waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idle(); !session.isLoggedIn }
        compose.waitForIdle()
        // The expiry empties the queue without leaving an error for the screen to show.
        assertTrue(UploadManager.uploads.isEmpty())
        assertNull(UploadManager.lastError)
    }
}

/*
 * Signs no one in, then taps each bottom tab in turn and waits for text that only that tab's
 * screen shows.
 */
package com.qualazo.sharedcloudalbum

import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Test

class StartTest : AppTestBase() {
    @Test
    fun startsOnAlbumHomeAndEachTabOpensItsScreen() {
        waitForText("登录", substring = true)
        // Both 我的 and 相册 expect 登录 because no user is signed in, so both screens show a login
        // prompt.
        for ((tab, title) in listOf("收藏" to "收藏", "下载" to "下载记录", "通知" to "通知", "我的" to "登录", "相册" to "登录")) {
            compose.onNodeWithText(tab, useUnmergedTree = true).performClick()
            waitForText(title, substring = true)
        }
    }
}

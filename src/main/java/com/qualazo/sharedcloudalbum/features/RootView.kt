/*
 * Hosts the app's navigation: a NavHost over every route, a bottom tab bar shown only on tab
 * routes, and a toast laid over the content. It shares one SessionStore, one ToastState and one
 * unread count across them. The count is loaded when the token changes and updated from AppEvents.
 * One incoming deep link is turned into a navigation or a web-login confirmation dialog, then
 * handed back through onDeepLinkHandled. A confirmed dialog calls the server and reports the
 * result in the toast.
 */
package com.qualazo.sharedcloudalbum.features

import android.net.Uri
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.navigation.NavGraph.Companion.findStartDestination
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import com.qualazo.sharedcloudalbum.R
import com.qualazo.sharedcloudalbum.core.AppEvents
import com.qualazo.sharedcloudalbum.core.CloudAlbumService
import com.qualazo.sharedcloudalbum.core.SessionStore
import com.qualazo.sharedcloudalbum.core.apiMessage
import com.qualazo.sharedcloudalbum.designsystem.CloudAlbumColor
import com.qualazo.sharedcloudalbum.designsystem.CloudAlbumFont
import com.qualazo.sharedcloudalbum.designsystem.CloudAlbumRoute
import com.qualazo.sharedcloudalbum.designsystem.CloudAlbumToast
import com.qualazo.sharedcloudalbum.designsystem.plainClickable
import com.qualazo.sharedcloudalbum.designsystem.rememberToastState
import com.qualazo.sharedcloudalbum.features.album.navigateToAlbumDetail
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * The two icon fields are drawable resource ids, one for the selected state and one for the
 * unselected state.
 */
private class RootTab(val route: String, val label: String, val selectedIcon: Int, val unselectedIcon: Int)

/**
 * This order is the tab bar's order from left to right. The same list decides which routes count
 * as tab routes and which deep-link hosts may open a tab.
 */
private val rootTabs = listOf(
    RootTab(CloudAlbumRoute.ALBUM_HOME, "相册", R.drawable.tab_home_selected, R.drawable.tab_home_unselected),
    RootTab(CloudAlbumRoute.FAVORITE_HOME, "收藏", R.drawable.tab_favorite_selected, R.drawable.tab_favorite_unselected),
    RootTab(CloudAlbumRoute.DOWNLOAD_HOME, "下载", R.drawable.tab_download_selected, R.drawable.tab_download_unselected),
    RootTab(CloudAlbumRoute.NOTIFICATION_HOME, "通知", R.drawable.tab_notification_selected, R.drawable.tab_notification_unselected),
    RootTab(CloudAlbumRoute.PROFILE_HOME, "我的", R.drawable.tab_profile_selected, R.drawable.tab_profile_unselected),
)

// Every argument is an optional String; the destinations turn missing ones into "" or null.
private fun stringArgs(vararg names: String) =
    names.map { navArgument(it) { type = NavType.StringType; nullable = true; defaultValue = null } }

/**
 * pendingDeepLink is read once per distinct value, and onDeepLinkHandled is called after any
 * non-null link is processed.
 */
@Composable
fun RootView(pendingDeepLink: Uri?, onDeepLinkHandled: () -> Unit) {
    val context = LocalContext.current
    // The session is fetched once and reused by every destination and effect here.
    val session = remember { SessionStore.get(context) }
    val navController = rememberNavController()
    val scope = rememberCoroutineScope()
    val toast = rememberToastState()
    var unreadCount by remember { mutableIntStateOf(0) }
    var scanLoginCode by remember { mutableStateOf<String?>(null) }
    // This is the destination's route pattern, not the filled-in URL. Tab routes have no
    // arguments, so they compare equal to the constants, while the detail, viewer and share
    // patterns carry a query template and never match a tab.
    val currentRoute = navController.currentBackStackEntryAsState().value?.destination?.route
    val isTabRoute = rootTabs.any { it.route == currentRoute }

    // An empty token gives 0 without a request. A failed request keeps the previous count, so the
    // badge does not flicker to zero on an error.
    suspend fun loadUnreadCount() {
        val token = session.token
        unreadCount = if (token.isEmpty()) 0 else try {
            CloudAlbumService.unreadNoticeCount(token)
        } catch (_: Exception) {
            unreadCount
        }
    }

    // This restarts when session.token holds a new value at recomposition, so the session and
    // badge are refreshed for the new token.
    LaunchedEffect(session.token) {
        session.refresh()
        loadUnreadCount()
    }
    // Always composed, so it sees every post; a null count asks the server again.
    LaunchedEffect(Unit) {
        // collect does not return while the flow keeps going, so this effect lives as long as
        // RootView.
        AppEvents.events.collect { event ->
            if (event is AppEvents.Event.NoticeUnreadChanged) {
                val count = event.count
                if (count != null) unreadCount = count else loadUnreadCount()
            }
        }
    }

    Column(Modifier.fillMaxSize().background(CloudAlbumColor.background)) {
        // Tab screens draw no status-bar inset of their own; the other routes pad themselves.
        Box(Modifier.weight(1f).then(if (isTabRoute) Modifier.statusBarsPadding() else Modifier)) {
            // ALBUM_HOME is the start destination, which is what the tab bar's popUpTo pops back
            // to.
            NavHost(navController, startDestination = CloudAlbumRoute.ALBUM_HOME) {
                // Each ...Destination call returns a function, which is called at once with this
                // scope and the back-stack entry.
                composable(CloudAlbumRoute.ALBUM_HOME) { entry -> AlbumHomeScreenDestination(navController, session)(this, entry) }
                // Every query argument is optional, so a navigation that fills only some of them
                // still matches this pattern.
                composable(
                    "${CloudAlbumRoute.ALBUM_DETAIL}?albumCode={albumCode}&name={name}&type={type}&share={share}&password={password}",
                    stringArgs("albumCode", "name", "type", "share", "password"),
                ) { entry -> AlbumDetailScreenDestination(navController, session)(this, entry) }
                // startID is passed through as an optional string.
                composable("${CloudAlbumRoute.ALBUM_PHOTO_VIEWER}?startID={startID}", stringArgs("startID")) { entry ->
                    AlbumPhotoViewerScreenDestination(navController, session)(this, entry)
                }
                // uniqueId is the only argument. This destination gets the nav controller but not
                // the session.
                composable("${CloudAlbumRoute.PHOTO_TEMP_SHARE}?uniqueId={uniqueId}", stringArgs("uniqueId")) { entry ->
                    PhotoTempShareScreenDestination(navController)(this, entry)
                }
                composable(CloudAlbumRoute.PROFILE_HOME) { entry -> ProfileHomeScreenDestination(navController, session)(this, entry) }
                composable(CloudAlbumRoute.PROFILE_SETTINGS) { entry -> ProfileEditorScreenDestination(navController, session)(this, entry) }
                composable(CloudAlbumRoute.MEMBERSHIP) { entry -> MembershipScreenDestination(navController, session)(this, entry) }
                composable(CloudAlbumRoute.FAVORITE_HOME) { entry -> FavoriteHomeScreenDestination(navController, session)(this, entry) }
                composable(CloudAlbumRoute.DOWNLOAD_HOME) { entry -> DownloadHomeScreenDestination(navController, session)(this, entry) }
                composable(CloudAlbumRoute.NOTIFICATION_HOME) { entry -> NotificationHomeScreenDestination(navController, session)(this, entry) }
            }
            // The toast sits at the bottom of the content area, above the tab bar when that is
            // shown.
            Box(Modifier.align(Alignment.BottomCenter)) {
                CloudAlbumToast(toast.message)
            }
        }
        // On non-tab routes the bar is not composed at all, and the content takes the full height.
        if (isTabRoute) {
            Row(
                Modifier.fillMaxWidth().background(CloudAlbumColor.surface).navigationBarsPadding().height(56.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                rootTabs.forEach { tab ->
                    val selected = tab.route == currentRoute
                    Column(
                        Modifier.weight(1f).plainClickable {
                            // This pops back to the start destination and saves the popped stack.
                            // It also restores a tab's saved stack and stays single-top, so
                            // switching tabs keeps each tab's screens. Tapping the current tab
                            // adds no duplicate.
                            navController.navigate(tab.route) {
                                popUpTo(navController.graph.findStartDestination().id) { saveState = true }
                                launchSingleTop = true
                                restoreState = true
                            }
                        },
                        horizontalAlignment = Alignment.CenterHorizontally,
                        verticalArrangement = Arrangement.spacedBy(2.dp),
                    ) {
                        Box {
                            Image(
                                painterResource(if (selected) tab.selectedIcon else tab.unselectedIcon),
                                contentDescription = null,
                                modifier = Modifier.size(24.dp),
                            )
                            // The badge appears only on the notifications tab and only when the
                            // count is positive.
                            if (tab.route == CloudAlbumRoute.NOTIFICATION_HOME && unreadCount > 0) {
                                Box(
                                    Modifier.align(Alignment.TopEnd).offset(x = 10.dp, y = (-4).dp).clip(CircleShape)
                                        .background(CloudAlbumColor.danger).padding(horizontal = 4.dp),
                                    contentAlignment = Alignment.Center,
                                ) {
                                    // Counts above 99 are capped in the text, so 120 shows as 99+.
                                    Text(if (unreadCount > 99) "99+" else "$unreadCount", style = CloudAlbumFont.microBold, color = Color.White)
                                }
                            }
                        }
                        Text(
                            tab.label,
                            style = CloudAlbumFont.caption11,
                            color = if (selected) CloudAlbumColor.tabTextSelected else CloudAlbumColor.tabTextUnselected,
                        )
                    }
                }
            }
        }
    }

    // sharedcloudalbum://<route>?<route args>, plus album.detail?album_id=N and scan-login?code=C.
    // Placed after the NavHost so the graph exists; the link is cleared at once, so it runs once.
    LaunchedEffect(pendingDeepLink) {
        // A null link returns early, so onDeepLinkHandled is not called for it.
        val link = pendingDeepLink ?: return@LaunchedEffect
        // A link with no host gives an empty string, which matches none of the branches below.
        val host = link.host.orEmpty()
        val albumId = link.getQueryParameter("album_id")
        // The branches are checked in order, so an album.detail link with album_id takes the
        // server lookup and never reaches the plain detail branch.
        when {
            host == "scan-login" -> scanLoginCode = link.getQueryParameter("code")
            // This runs in the composition's scope, not the effect's. onDeepLinkHandled clears the
            // link right away, which restarts this effect and would cancel a coroutine that
            // belonged to it.
            host == CloudAlbumRoute.ALBUM_DETAIL && albumId != null -> scope.launch(Dispatchers.Main) {
                try {
                    val legacy = CloudAlbumService.oldAlbumCode(session.token, albumId)
                    // The detail screen opens with an empty name and type 2, using the album code
                    // and share code that the server returned.
                    navController.navigateToAlbumDetail(legacy.albumCode, "", 2, legacy.shareCode)
                } catch (e: Exception) {
                    // On failure, no navigation happens and the error shows in the toast.
                    toast.show(apiMessage(e, "相册打开失败"))
                }
            }
            // Missing arguments become empty strings. A missing or non-numeric type, such as
            // type=abc, falls back to 2.
            host == CloudAlbumRoute.ALBUM_DETAIL -> navController.navigateToAlbumDetail(
                link.getQueryParameter("albumCode").orEmpty(),
                link.getQueryParameter("name").orEmpty(),
                link.getQueryParameter("type")?.toIntOrNull() ?: 2,
                link.getQueryParameter("share").orEmpty(),
                link.getQueryParameter("password").orEmpty(),
            )
            // The encoded query is passed through unchanged after the host, so ?uniqueId=x becomes
            // host?uniqueId=x. With no query, only the host is used.
            host == CloudAlbumRoute.PHOTO_TEMP_SHARE || host == CloudAlbumRoute.ALBUM_PHOTO_VIEWER ->
                navController.navigate(link.encodedQuery?.let { "$host?$it" } ?: host)
            // Only settings, membership and the tab routes are accepted as bare hosts. Any other
            // host falls through and is still marked as handled.
            host == CloudAlbumRoute.PROFILE_SETTINGS || host == CloudAlbumRoute.MEMBERSHIP || rootTabs.any { it.route == host } ->
                navController.navigate(host)
        }
        onDeepLinkHandled()
    }

    // The state is copied to a local value so it can be smart-cast to non-null and captured by the
    // confirm action.
    val code = scanLoginCode
    if (code != null) {
        AlertDialog(
            onDismissRequest = { scanLoginCode = null },
            title = { Text("电脑端登录") },
            text = { Text("确认在电脑端登录当前账号？") },
            confirmButton = {
                TextButton({
                    // The dialog closes before the request starts. The captured code is still the
                    // one sent.
                    scanLoginCode = null
                    scope.launch {
                        try {
                            // The toast reports success or the server's error message. The dialog
                            // does not reopen either way.
                            CloudAlbumService.confirmWebLogin(session.token, code)
                            toast.show("已确认登录")
                        } catch (e: Exception) {
                            toast.show(apiMessage(e, "确认登录失败"))
                        }
                    }
                }) { Text("确认登录") }
            },
            dismissButton = { TextButton({ scanLoginCode = null }) { Text("取消") } },
        )
    }
}

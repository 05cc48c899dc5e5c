/*
 * Shows the signed-in user's album list and lets them create a new album or album set. A
 * `LoadState` value moves from Idle to Loading to Loaded or Failed. It reloads with a skeleton
 * when `session.token` changes, and quietly when an `AlbumListNeedsRefresh` event arrives, so the
 * current cards stay visible during that refresh. Signed-out users see a login prompt instead of
 * the list. Signed-in users without membership also get a banner above it. `CreateAlbumDialog`
 * posts the refresh events itself after a successful create and then hands the new album's code,
 * name and type back for navigation.
 */
package com.qualazo.sharedcloudalbum.features.album

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController

import com.qualazo.sharedcloudalbum.components.EmptyStateView
import com.qualazo.sharedcloudalbum.core.ApiAlbumListItem
import com.qualazo.sharedcloudalbum.core.AppEvents
import com.qualazo.sharedcloudalbum.core.CloudAlbumService
import com.qualazo.sharedcloudalbum.core.SessionStore
import com.qualazo.sharedcloudalbum.core.apiMessage
import com.qualazo.sharedcloudalbum.designsystem.AlbumCardSkeletonList
import com.qualazo.sharedcloudalbum.designsystem.CloudAlbumColor
import com.qualazo.sharedcloudalbum.designsystem.CloudAlbumFont
import com.qualazo.sharedcloudalbum.designsystem.CloudAlbumSpacing
import com.qualazo.sharedcloudalbum.designsystem.CloudAlbumToast
import com.qualazo.sharedcloudalbum.designsystem.ErrorStateView
import com.qualazo.sharedcloudalbum.designsystem.LoadState
import com.qualazo.sharedcloudalbum.designsystem.plainClickable
import com.qualazo.sharedcloudalbum.designsystem.rememberToastState
import com.qualazo.sharedcloudalbum.features.login.LoginScreen

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
fun AlbumHomeScreen(navController: NavHostController, session: SessionStore) {
    // Starts Idle, so nothing is fetched until the token effect below decides the user is logged
    // in.
    var albums by remember { mutableStateOf<LoadState<List<ApiAlbumListItem>>>(LoadState.Idle) }
    // Kept as a `MutableState` object rather than a delegate because `LoginPromptItem` receives it
    // and opens the login overlay by setting it.
    val showLogin = remember { mutableStateOf(false) }
    var showCreate by remember { mutableStateOf(false) }
    val toast = rememberToastState()
    val scope = rememberCoroutineScope()

    // With `showLoading` false, the old list stays on screen until the new result replaces it. Any
    // exception becomes Failed with the server message, or the fallback text when there is none.
    suspend fun load(showLoading: Boolean) {
        if (showLoading) albums = LoadState.Loading
        albums = try {
            LoadState.Loaded(CloudAlbumService.myAlbumList(session.token))
        } catch (e: Exception) {
            LoadState.Failed(e.apiMessage("网络异常，请重试"))
        }
    }

    // Keyed on the token, so logging in or out restarts this effect and cancels a load still
    // running for the old token. Logging out drops any list back to Idle.
    LaunchedEffect(session.token) { if (session.isLoggedIn) load(true) else albums = LoadState.Idle }
    LaunchedEffect(Unit) {
        // Collects for as long as the screen is composed. Refresh events are ignored while logged
        // out, and when logged in they reload without the skeleton.
        AppEvents.events.collect { if (it is AppEvents.Event.AlbumListNeedsRefresh && session.isLoggedIn) load(false) }
    }

    Box(Modifier.fillMaxSize().background(CloudAlbumColor.background)) {
        Column(Modifier.fillMaxSize()) {
            Row(
                modifier = Modifier.fillMaxWidth().statusBarsPadding().height(44.dp).padding(horizontal = CloudAlbumSpacing.md),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text("相册", style = CloudAlbumFont.title, color = CloudAlbumColor.textPrimary)
                Spacer(Modifier.weight(1f))
                if (session.isLoggedIn) TopBarTextButton("新建") { showCreate = true }
            }
            LazyColumn(
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(CloudAlbumSpacing.md),
                verticalArrangement = Arrangement.spacedBy(CloudAlbumSpacing.sm),
            ) {
                if (!session.isLoggedIn) {
                    item { LoginPromptItem(showLogin) }
                } else {
                    if (!session.isMember) item { MembershipBannerItem(navController) }
                    // Idle and Loading both show the skeleton, which covers the first frame after
                    // login, before the effect has switched to Loading.
                    when (val s = albums) {
                        is LoadState.Idle, is LoadState.Loading -> item { AlbumCardSkeletonList() }
                        is LoadState.Failed -> item { ErrorStateView("加载失败", s.message) { scope.launch { load(true) } } }
                        is LoadState.Loaded -> if (s.value.isEmpty()) {
                            item { EmptyStateView("还没有相册，点击右上角新建") }
                        } else {
                            // Album codes must be unique within the list, because `LazyColumn`
                            // rejects duplicate keys. The key keeps each card's state attached to
                            // its album when the list changes.
                            items(s.value, key = { it.albumCode }) { album ->
                                AlbumCard(album) { navController.navigateToAlbumDetail(album.albumCode, album.name, album.albumType) }
                            }
                        }
                    }
                }
            }
        }
        // Placed after the column inside the `Box`, so toasts draw above the list.
        Box(Modifier.align(Alignment.BottomCenter)) { CloudAlbumToast(toast.message) }
        // Drawn last, so the login screen covers the whole home screen. If login changes
        // `session.token`, the effect keyed on the token loads the list.
        if (showLogin.value) LoginScreen(session) { showLogin.value = false }
    }

    if (showCreate) {
        // A null `fatherCode` creates at the top level. Errors go to the toast and leave the
        // dialog open. On success the dialog closes before navigating to the new album.
        CreateAlbumDialog(session, null, { showCreate = false }, { toast.show(it) }) { code, name, type ->
            showCreate = false
            navController.navigateToAlbumDetail(code, name, type)
        }
    }
}

// Creates an album (type 2) or a set (type 1), inside the set fatherCode when given, then opens it.
@Composable
internal fun CreateAlbumDialog(
    session: SessionStore,
    fatherCode: String?,
    onDismiss: () -> Unit,
    onError: (String) -> Unit,
    onCreated: (String, String, Int) -> Unit,
) {
    var name by remember { mutableStateOf("") }
    // 2 selects an album and 1 selects a set, matching the radio options below. A new dialog
    // starts on album.
    var type by remember { mutableStateOf(2) }
    // True while a create request is in flight. It disables the confirm button, so repeated taps
    // cannot send duplicate creates.
    var working by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(if (fatherCode == null) "新建" else "在相册集中新建") },
        text = {
            Column {
                OutlinedTextField(value = name, onValueChange = { name = it }, singleLine = true, placeholder = { Text("名称") })
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The radio button and its label both set the type, giving each option a
                    // larger tap target.
                    listOf(2 to "相册", 1 to "相册集").forEach { (value, label) ->
                        RadioButton(selected = type == value, onClick = { type = value })
                        Text(label, Modifier.plainClickable { type = value })
                    }
                }
            }
        },
        confirmButton = {
            TextButton(enabled = name.isNotBlank() && !working, onClick = {
                working = true
                scope.launch {
                    try {
                        // The name is trimmed here and again for `onCreated`, so the request and
                        // the navigation title get the same text.
                        val code = CloudAlbumService.createAlbum(session.token, name.trim(), type, fatherCode)
                        // The home list reloads quietly through its event collector. When the item
                        // was created inside a set, that set's media view is told to refresh too.
                        AppEvents.post(AppEvents.Event.AlbumListNeedsRefresh)
                        if (fatherCode != null) AppEvents.post(AppEvents.Event.AlbumMediaNeedsRefresh(fatherCode))
                        // Navigation belongs on the main thread, whatever thread the reply came back on.
                        withContext(Dispatchers.Main) { if (code.isEmpty()) onError("创建失败") else onCreated(code, name.trim(), type) }
                    } catch (e: Exception) {
                        // The dialog stays open with its inputs kept, so the user can retry.
                        onError(e.apiMessage("创建失败"))
                    } finally {
                        // Runs on success and failure alike, so the button becomes usable again
                        // whenever the dialog remains.
                        working = false
                    }
                }
            }) { Text("创建") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("取消") } },
    )
}

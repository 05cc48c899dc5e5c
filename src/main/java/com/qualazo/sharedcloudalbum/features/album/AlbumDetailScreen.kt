/*
 * Shows one cloud album: a header, share-join controls, notice and upload banners, then either
 * child albums or a media grid, with a bottom bar that switches between upload actions and batch
 * actions on selected media. AlbumDetailScreen keeps all screen state in remembered MutableState
 * holders and passes those same holders to top-level suspend functions such as load, loadMore,
 * JoinShareBlock and the batch bodies, which write their results straight back into them. load
 * fetches the first page and loadMore appends later pages into the one LoadState that decides what
 * the list renders. Batch bodies run inside runBatch, and device media picked for upload is read
 * from MediaStore, grouped by local day and handed to UploadManager.
 */
package com.qualazo.sharedcloudalbum.features.album

import android.Manifest
import android.content.ClipData
import android.content.ClipboardManager
import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.annotation.DrawableRes
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.navigation.NavHostController
import coil.compose.AsyncImage

import com.qualazo.sharedcloudalbum.R
import com.qualazo.sharedcloudalbum.components.BottomActionItem
import com.qualazo.sharedcloudalbum.components.BottomIconBar
import com.qualazo.sharedcloudalbum.components.BottomPrimaryButtonBar
import com.qualazo.sharedcloudalbum.components.EmptyStateView
import com.qualazo.sharedcloudalbum.components.SelectionBadge
import com.qualazo.sharedcloudalbum.core.AlbumMediaItem
import com.qualazo.sharedcloudalbum.core.AlbumRole
import com.qualazo.sharedcloudalbum.core.AlbumViewResponse
import com.qualazo.sharedcloudalbum.core.ApiAlbumListItem
import com.qualazo.sharedcloudalbum.core.ApiShareInfo
import com.qualazo.sharedcloudalbum.core.AppEvents
import com.qualazo.sharedcloudalbum.core.CloudAlbumService
import com.qualazo.sharedcloudalbum.core.DevicePhoto
import com.qualazo.sharedcloudalbum.core.MediaDiskCache
import com.qualazo.sharedcloudalbum.core.SessionStore
import com.qualazo.sharedcloudalbum.core.UploadManager
import com.qualazo.sharedcloudalbum.core.apiMessage
import com.qualazo.sharedcloudalbum.designsystem.CloudAlbumColor
import com.qualazo.sharedcloudalbum.designsystem.CloudAlbumFont
import com.qualazo.sharedcloudalbum.designsystem.CloudAlbumRadius
import com.qualazo.sharedcloudalbum.designsystem.CloudAlbumRoute
import com.qualazo.sharedcloudalbum.designsystem.CloudAlbumSpacing
import com.qualazo.sharedcloudalbum.designsystem.CloudAlbumToast
import com.qualazo.sharedcloudalbum.designsystem.ErrorStateView
import com.qualazo.sharedcloudalbum.designsystem.LoadState
import com.qualazo.sharedcloudalbum.designsystem.plainClickable
import com.qualazo.sharedcloudalbum.designsystem.rememberToastState
import com.qualazo.sharedcloudalbum.features.login.LoginScreen

import java.io.File
import java.util.Calendar
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Screen for one album. albumType stands in for the album type until the server's albumInfo
 * arrives. An empty shareCode means the album is not opened through a share. An empty
 * accessPassword means no password is sent. Every dialog and sheet is driven by one of the Boolean
 * or nullable holders below, and the helpers further down receive these holders directly.
 */
@Composable
fun AlbumDetailScreen(
    navController: NavHostController,
    session: SessionStore,
    albumCode: String,
    albumName: String,
    albumType: Int?,
    shareCode: String,
    accessPassword: String,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Single source for the list body: Idle before the first load, Loading only during full loads,
    // Loaded after any success, Failed on errors that are not swallowed into a toast.
    val state = remember { mutableStateOf<LoadState<AlbumViewResponse>>(LoadState.Idle) }
    // Filled by load only once per screen when a share code is present; its joinSwitch and approve
    // strings drive the join button.
    val entryShareInfo = remember { mutableStateOf<ApiShareInfo?>(null) }
    // Null means no password is sent. The password dialog replaces it with the trimmed input, and
    // every album request sends it.
    val currentPassword = remember { mutableStateOf(accessPassword.ifEmpty { null }) }
    val sharePasswordInput = remember { mutableStateOf("") }
    val sharePasswordError = remember { mutableStateOf<String?>(null) }
    val showSharePassword = remember { mutableStateOf(false) }
    val name = remember { mutableStateOf(albumName) }
    val coverThumbUrl = remember { mutableStateOf<String?>(null) }
    val collectedIDs = remember { mutableStateOf(emptySet<Int>()) }
    val albumSubscribed = remember { mutableStateOf(false) }
    // Short message shown by CloudAlbumToast; the LaunchedEffect below clears it after 1.8 s.
    val toast = remember { mutableStateOf<String?>(null) }
    val isLoadingMore = remember { mutableStateOf(false) }
    val isBatchMode = remember { mutableStateOf(false) }
    // IDs of media picked in batch mode; endBatch, the back handler and the cancel action all
    // reset it to empty.
    val selectedMediaIDs = remember { mutableStateOf(emptySet<Int>()) }
    // True while a runBatch body runs; batch() ignores taps while it is set.
    val isBatchOperating = remember { mutableStateOf(false) }
    val batchError = remember { mutableStateOf<String?>(null) }
    // A non-null value both opens BatchAlbumTargetSheet and triggers fetching the candidate target
    // albums.
    val batchTargetAction = remember { mutableStateOf<BatchTargetAction?>(null) }
    val batchTargets = remember { mutableStateOf(emptyList<ApiAlbumListItem>()) }
    val reportText = remember { mutableStateOf("") }
    val showReport = remember { mutableStateOf(false) }
    val draftName = remember { mutableStateOf("") }
    val isRenaming = remember { mutableStateOf(false) }
    val showShare = remember { mutableStateOf(false) }
    val showMembers = remember { mutableStateOf(false) }
    val showSettings = remember { mutableStateOf(false) }
    val showUploadRequests = remember { mutableStateOf(false) }
    val isJoiningShare = remember { mutableStateOf(false) }
    val showLogin = remember { mutableStateOf(false) }
    val showJoinRemark = remember { mutableStateOf(false) }
    val joinRemark = remember { mutableStateOf("") }
    val showUploadPicker = remember { mutableStateOf(false) }
    val showRequestUpload = remember { mutableStateOf(false) }
    val uploadReason = remember { mutableStateOf("") }
    val showDeleteConfirm = remember { mutableStateOf(false) }
    val showCreate = remember { mutableStateOf(false) }
    // URI strings of device media already handed to UploadManager, used to mark picker cells as
    // queued.
    val queuedIds = remember { mutableStateOf(emptySet<String>()) }

    // resp stays null until the state is Loaded, so role is then the empty string and every role
    // check below is evaluated on it.
    val resp = (state.value as? LoadState.Loaded)?.value
    val info = resp?.albumInfo
    val role = info?.role.orEmpty()
    val canManage = AlbumRole.canManage(role)
    val isMember = AlbumRole.isMember(role)
    val canUpload = AlbumRole.canUpload(role)
    // Before the response arrives the albumType argument decides, and type 1 means a collection of
    // child albums rather than media. For example, an argument of 1 with a loaded albumType of 2
    // shows the media grid once loading finishes.
    val isCollection = (info?.albumType ?: albumType) == 1
    // The name holder is set by load and by renaming, and it starts from the navigation argument;
    // the server name is used only while that is empty.
    val displayName = name.value.ifEmpty { info?.name.orEmpty() }
    val childAlbums = resp?.childAlbumList.orEmpty()
    // The raw media list is rewrapped into AlbumMediaItem on every recomposition, and the batch
    // actions receive this list.
    val mediaItems = resp?.mediaList.orEmpty().map(::AlbumMediaItem)
    // Managers can always download, while others need downloadSet == 1. Sharing is open to
    // managers, or to members when shareSet == 1.
    val canDownload = canManage || info?.downloadSet == 1
    val canShareAlbum = canManage || (isMember && info?.shareSet == 1)
    // The share flags compare against the string "1", so a missing share info yields false for
    // both.
    val shareCanJoin = entryShareInfo.value?.joinSwitch == "1"
    val shareNeedsApproval = entryShareInfo.value?.approve == "1"
    // Both pending flags come from the last loaded response, so a silent reload after a request is
    // what turns them on.
    val shareJoinPending = resp?.myJoinRequestStatus == "pending"
    val uploadPending = resp?.myUploadPermissionRequestStatus == "pending"
    // The running upload for this album, or null; it decides whether the progress banner appears
    // and whether queued marks are passed to the picker.
    val upload = UploadManager.upload(albumCode)

    // Silent by default. Callers that pass showLoading = true replace the content with the loading
    // state first.
    suspend fun reload(showLoading: Boolean = false) = load(shareCode, albumCode, session, state, entryShareInfo, currentPassword, sharePasswordInput, sharePasswordError, showSharePassword, name, coverThumbUrl, collectedIDs, albumSubscribed, toast, showLoading)
    // Fire-and-forget refresh handed to the settings, share and member sheets so they can update
    // the album after they change it.
    val onChanged: () -> Unit = { scope.launch { loadAlbumAction(shareCode, albumCode, session, state, entryShareInfo, currentPassword, sharePasswordInput, sharePasswordError, showSharePassword, name, coverThumbUrl, collectedIDs, albumSubscribed, toast) } }
    // Wraps a bottom-bar action. An empty selection shows a toast instead, and a tap while a batch
    // is running does nothing. For move, copy and delete the block only opens a sheet or dialog,
    // and the actual work starts from there.
    fun batch(block: suspend () -> Unit): () -> Unit = {
        if (selectedMediaIDs.value.isEmpty()) toast.value = "请先选择照片" else if (!isBatchOperating.value) scope.launch { block() }
    }
    // From API 33 the media permissions are split into images and video; older releases use the
    // single storage read permission.
    val pickerPermissions = if (Build.VERSION.SDK_INT >= 33) arrayOf(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO) else arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE)
    // The picker opens only when every requested permission was granted; any denial shows a toast.
    val permissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { result ->
        if (result.values.all { it }) showUploadPicker.value = true else toast.value = "需要相册权限才能上传"
    }

    // The session token is part of the key, so a changed token reloads the album with the loading
    // state.
    LaunchedEffect(albumCode, shareCode, session.token) { reload(showLoading = true) }
    // Collects app-wide events for as long as this albumCode is shown. The collector receives the
    // same holders load writes.
    LaunchedEffect(albumCode) {
        AppEvents.events.collect(AlbumEventCollector(albumCode, shareCode, session, state, entryShareInfo, currentPassword, sharePasswordInput, sharePasswordError, showSharePassword, name, coverThumbUrl, collectedIDs, albumSubscribed, toast))
    }
    // The effect restarts on each new message, so a second message within 1.8 s gets its own full
    // display time.
    LaunchedEffect(toast.value) { if (toast.value != null) { delay(1800); toast.value = null } }
    // Targets are the user's albums of type 2 whose role allows uploading, excluding the current
    // album. Any failure yields an empty list, which the sheet shows as an empty state.
    LaunchedEffect(batchTargetAction.value) {
        if (batchTargetAction.value != null) {
            batchTargets.value = runCatching { CloudAlbumService.myAlbumList(session.token) }.getOrDefault(emptyList())
                .filter { it.albumType == 2 && AlbumRole.canUpload(it.role) && it.albumCode != albumCode }
        }
    }
    // Back is intercepted only in batch mode, where it leaves batch mode instead of leaving the
    // screen.
    BackHandler(isBatchMode.value) { isBatchMode.value = false; selectedMediaIDs.value = emptySet() }

    Box(Modifier.fillMaxSize().background(CloudAlbumColor.background)) {
        LazyColumn(Modifier.fillMaxSize()) {
            item {
                with(AlbumDetailHeaderContent(navController, info, isBatchMode, selectedMediaIDs, reportText, showReport, state, canManage, displayName, isCollection, childAlbums, draftName, isRenaming, canShareAlbum, showShare, showMembers, showSettings)) { invoke() }
            }
            item {
                AlbumDetailShareItem(shareCode, isMember, entryShareInfo, shareCanJoin, shareJoinPending, scope, session, shareNeedsApproval, albumCode, currentPassword, isCollection, isJoiningShare, showLogin, showJoinRemark, joinRemark, toast, state, sharePasswordInput, sharePasswordError, showSharePassword, name, coverThumbUrl, collectedIDs, albumSubscribed, batchError)
            }
            item { PendingUploadBanner(state.value, canManage, showUploadRequests) }
            // The isNullOrBlank check guarantees that info and its notice are non-null for the !!.
            if (!info?.albumNotice.isNullOrBlank()) item { NoticeBanner(info!!.albumNotice) }
            // Cancelling goes through UploadManager.cancel for this album only.
            if (upload != null) item { UploadProgressBanner(upload) { UploadManager.cancel(albumCode) } }
            val s = state.value
            // The order of branches matters. A failure shows the retry view, Idle or Loading shows
            // nothing, and a missing albumInfo or a status other than 1 shows the deleted state.
            // Only after that does the album type choose between child albums and media. For
            // example, Loaded with status 0 shows the deleted message, even for a collection.
            when {
                s is LoadState.Failed -> item { ErrorStateView("加载失败", s.message) { scope.launch { reload(showLoading = true) } } }
                resp == null -> {}
                info == null || info.status != 1 -> item { EmptyStateView("相册已删除") }
                isCollection -> {
                    items(childAlbums, key = { it.albumCode }) { child ->
                        Box(Modifier.padding(horizontal = CloudAlbumSpacing.md, vertical = CloudAlbumSpacing.xs)) {
                            AlbumCard(child) { navController.navigateToAlbumDetail(child.albumCode, child.name, child.albumType) }
                        }
                    }
                    // Only managers get the create tile, and the empty message is only for
                    // non-managers, so a manager with no child albums sees just the tile.
                    if (canManage) item {
                        Box(
                            Modifier.padding(CloudAlbumSpacing.md).fillMaxWidth().height(56.dp).clip(RoundedCornerShape(CloudAlbumRadius.card))
                                .background(CloudAlbumColor.surface).plainClickable { showCreate.value = true },
                            contentAlignment = Alignment.Center,
                        ) { Text("+ 新建相册", color = CloudAlbumColor.textPrimary, style = CloudAlbumFont.bodyStrong) }
                    }
                    if (childAlbums.isEmpty() && !canManage) item { EmptyStateView("还没有相册") }
                }
                // The wording of the empty message depends on whether the role may upload.
                mediaItems.isEmpty() -> item { EmptyStateView(if (canUpload) "还没有照片，快来上传吧" else "还没有照片") }
                else -> item {
                    with(AlbumDetailScreenItem(mediaItems, isMember, navController, canManage, canDownload, isMember, info, shareCode, currentPassword, collectedIDs, isBatchMode, selectedMediaIDs, state)) { invoke() }
                }
            }
            // The footer is added for every state and album type; it receives the holders loadMore
            // needs.
            item { AlbumDetailLoadMoreFooter(isCollection, session, albumCode, shareCode, currentPassword, mediaItems, state, isLoadingMore, collectedIDs, toast) }
            item { AlbumDetailBatchSpacer(isBatchMode) }
        }

        // Overlays the bottom of the list: the toast, then at most one of the batch bar, the
        // upload button or the request-upload button.
        Column(Modifier.align(Alignment.BottomCenter)) {
            CloudAlbumToast(toast.value)
            if (isBatchMode.value) {
                BottomIconBar(
                    buildList {
                        // Download needs canDownload, and move and delete need canManage. Share,
                        // favourite, copy and cancel are always offered in batch mode.
                        if (canDownload) add(BottomActionItem(R.drawable.small_download, "下载", titleColor = CloudAlbumColor.textPrimary, action = batch { downloadSelectedMediaAction(mediaItems, context, session, isBatchOperating, selectedMediaIDs, batchError, albumCode, isBatchMode, toast) }))
                        add(BottomActionItem(R.drawable.small_share, "分享", titleColor = CloudAlbumColor.textPrimary, action = batch { shareSelectedMediaAction(session, albumCode, context, isBatchOperating, selectedMediaIDs, batchError, isBatchMode) }))
                        add(BottomActionItem(R.drawable.liked, "收藏", titleColor = CloudAlbumColor.textPrimary, action = batch { toggleSelectedFavoriteBatch(mediaItems, session, albumCode, isBatchOperating, selectedMediaIDs, batchError, collectedIDs, isBatchMode, toast) }))
                        if (canManage) add(BottomActionItem(R.drawable.small_move, "移动", titleColor = CloudAlbumColor.textPrimary, action = batch { batchTargetAction.value = BatchTargetAction.MOVE }))
                        add(BottomActionItem(R.drawable.small_copy, "复制", titleColor = CloudAlbumColor.textPrimary, action = batch { batchTargetAction.value = BatchTargetAction.COPY }))
                        if (canManage) add(BottomActionItem(R.drawable.small_delete, "删除", titleColor = CloudAlbumColor.danger, action = batch { showDeleteConfirm.value = true }))
                        add(BottomActionItem(R.drawable.small_cancel, "取消", titleColor = CloudAlbumColor.textPrimary) { isBatchMode.value = false; selectedMediaIDs.value = emptySet() })
                    }
                )
            } else if (!isCollection && canUpload) {
                // When every permission is already held the picker opens directly; otherwise the
                // system request runs first.
                BottomPrimaryButtonBar("上传照片/视频") {
                    if (pickerPermissions.all { ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED }) showUploadPicker.value = true
                    else permissionLauncher.launch(pickerPermissions)
                }
            } else if (!isCollection && AlbumRole.canRequestUpload(role)) {
                // While a request is pending, the button only changes its label and does nothing.
                // Otherwise the reason field is cleared each time before the dialog opens.
                BottomPrimaryButtonBar(if (uploadPending) "上传权限审核中" else "申请上传权限") { if (!uploadPending) { uploadReason.value = ""; showRequestUpload.value = true } }
            }
        }

        // Settings and login sit inside the Box, so they draw over the list; the sheets and
        // dialogs below are outside it.
        if (showSettings.value && info != null) {
            AlbumSettingsScreen(navController, session, albumCode, info, canManage, isCollection, coverThumbUrl.value, onChanged) { showSettings.value = false }
        }
        if (showLogin.value) LoginScreen(session) { showLogin.value = false }
    }

    if (showShare.value && info != null) {
        AlbumShareSheet(session, albumCode, displayName, info.albumType, coverThumbUrl.value.orEmpty(), onChanged) { showShare.value = false }
    }
    if (showMembers.value && info != null && resp != null) {
        // The pending join list is passed only when the response says it carries one. Closing the
        // sheet always triggers a refresh through onChanged.
        AlbumMemberSheet(session, albumCode, info.albumType, info.ownerUserId, canManage, role, resp.pendingJoinRequestList.takeIf { resp.hasPendingJoinRequestList }, resp.pendingJoinRequestCount) { showMembers.value = false; onChanged() }
    }
    // Closing the upload request sheet also refreshes, which updates the pending-request banner.
    if (showUploadRequests.value) UploadPermissionRequestsSheet(session, albumCode) { showUploadRequests.value = false; onChanged() }
    batchTargetAction.value?.let { action ->
        BatchAlbumTargetSheet(action, batchTargets.value, { target ->
            scope.launch { runBatchTargetActionAction(action, target, mediaItems, session, albumCode, isBatchOperating, batchTargetAction, selectedMediaIDs, isBatchMode, shareCode, state, entryShareInfo, currentPassword, sharePasswordInput, sharePasswordError, showSharePassword, name, coverThumbUrl, collectedIDs, albumSubscribed, toast, batchError) }
        }) { batchTargetAction.value = null }
    }
    if (showUploadPicker.value) {
        // Queued marks are passed only while this album has an active upload; otherwise the cells
        // show plain selection badges.
        UploadPickerSheet(session, albumCode, if (upload != null) queuedIds.value else emptySet(), { queuedIds.value = it }) { showUploadPicker.value = false }
    }
    if (showCreate.value) {
        // On success the dialog closes and the screen navigates to the new album using the code,
        // name and type the dialog returns; messages go to the toast.
        CreateAlbumDialog(session, albumCode, { showCreate.value = false }, { toast.value = it }) { code, newName, type ->
            showCreate.value = false
            navController.navigateToAlbumDetail(code, newName, type)
        }
    }
    if (isRenaming.value) {
        // The name is trimmed before sending. On failure the dialog stays open with a toast so the
        // input can be corrected.
        TextInputDialog("重命名", draftName, "确定", { isRenaming.value = false }) {
            scope.launch {
                try {
                    renameAlbum(session, albumCode, draftName.value.trim(), name)
                    isRenaming.value = false
                    AppEvents.post(AppEvents.Event.AlbumListNeedsRefresh)
                } catch (e: Exception) {
                    toast.value = e.apiMessage("重命名失败")
                }
            }
        }
    }
    if (showReport.value) {
        TextInputDialog("举报相册", reportText, "提交", { showReport.value = false }) {
            // A signed-out user gets the login screen instead, and the report dialog closes.
            if (!session.isLoggedIn) { showReport.value = false; showLogin.value = true } else scope.launch {
                try {
                    CloudAlbumService.reportAlbum(session.token, albumCode, reportText.value.trim(), "album")
                    showReport.value = false
                    toast.value = "举报已提交"
                } catch (e: Exception) {
                    toast.value = e.apiMessage("举报失败")
                }
            }
        }
    }
    if (showRequestUpload.value) {
        TextInputDialog("申请上传权限", uploadReason, "提交", { showRequestUpload.value = false }) {
            scope.launch {
                try {
                    CloudAlbumService.requestUploadPermission(session.token, albumCode, uploadReason.value.trim())
                    showRequestUpload.value = false
                    toast.value = "已提交申请，等待管理员审核"
                    // A silent reload picks up the pending upload-request status, so the bottom
                    // button switches to its under-review label.
                    reload()
                } catch (e: Exception) {
                    toast.value = e.apiMessage("申请失败")
                }
            }
        }
    }
    if (showSharePassword.value) {
        TextInputDialog("请输入访问密码", sharePasswordInput, "确定", { showSharePassword.value = false }, sharePasswordError.value) {
            // The trimmed input becomes the password for every later request. The full reload then
            // closes the dialog on success, or reopens it with the server's message through load's
            // password branch.
            currentPassword.value = sharePasswordInput.value.trim()
            scope.launch { reload(showLoading = true) }
        }
    }
    if (showJoinRemark.value) {
        TextInputDialog("填写申请说明", joinRemark, "提交申请", { showJoinRemark.value = false }) {
            scope.launch {
                // This second call passes the approval gate because showJoinRemark is already
                // true, so it goes on to submit the remark.
                JoinShareBlock(shareCode, shareJoinPending, shareCanJoin, session, shareNeedsApproval, albumCode, isJoiningShare, showLogin, showJoinRemark, currentPassword, joinRemark, toast, state, entryShareInfo, sharePasswordInput, sharePasswordError, showSharePassword, name, coverThumbUrl, collectedIDs, albumSubscribed, batchError)
            }
        }
    }
    if (showDeleteConfirm.value) {
        AlertDialog(
            onDismissRequest = { showDeleteConfirm.value = false },
            title = { Text("删除照片") },
            text = { Text("确定删除选中的${selectedMediaIDs.value.size}项吗？") },
            confirmButton = {
                TextButton(onClick = {
                    showDeleteConfirm.value = false
                    scope.launch { runDeleteSelectedMedia(mediaItems, session, albumCode, isBatchOperating, selectedMediaIDs, isBatchMode, shareCode, state, entryShareInfo, currentPassword, sharePasswordInput, sharePasswordError, showSharePassword, name, coverThumbUrl, collectedIDs, albumSubscribed, toast, batchError) }
                }) { Text("删除", color = CloudAlbumColor.danger) }
            },
            dismissButton = { TextButton(onClick = { showDeleteConfirm.value = false }) { Text("取消") } },
        )
    }
    // Join failures and batch failures both land in batchError. Dismissing either dialog clears
    // its source, which hides it.
    MessageDialog(batchError.value) { batchError.value = null }
    MessageDialog(UploadManager.lastError) { UploadManager.lastError = null }
}

/**
 * Renders nothing when text is null, so callers can include it unconditionally.
 */
@Composable
private fun MessageDialog(text: String?, onDismiss: () -> Unit) {
    if (text == null) return
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onDismiss) { Text("确定") } },
        title = { Text("提示") },
        text = { Text(text) },
    )
}

/**
 * The field writes straight into the caller's holder. Confirming does not close the dialog, so
 * each caller decides when to hide it. An error, when given, appears in danger colour under the
 * field.
 */
@Composable
private fun TextInputDialog(title: String, text: MutableState<String>, confirm: String, onDismiss: () -> Unit, error: String? = null, onConfirm: () -> Unit) {
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = {
            Column {
                OutlinedTextField(value = text.value, onValueChange = { text.value = it })
                if (error != null) Text(error, color = CloudAlbumColor.danger, style = CloudAlbumFont.caption)
            }
        },
        confirmButton = { TextButton(onClick = onConfirm) { Text(confirm) } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("取消") } },
    )
}

/**
 * Card with a fixed heading above the album's notice text.
 */
@Composable
private fun NoticeBanner(notice: String) {
    Column(
        Modifier.fillMaxWidth().padding(horizontal = CloudAlbumSpacing.lg).padding(top = CloudAlbumSpacing.md)
            .clip(RoundedCornerShape(CloudAlbumRadius.card)).background(CloudAlbumColor.surface).padding(CloudAlbumSpacing.md),
    ) {
        Text("公告", color = CloudAlbumColor.textPrimary, style = CloudAlbumFont.bodyStrong)
        Text(notice, color = CloudAlbumColor.textSecondary, style = CloudAlbumFont.body)
    }
}

/**
 * The heading shows the current position over the total, and the bar shows the overall fraction. A
 * thumbnail of the current item appears only when the upload has one.
 */
@Composable
private fun UploadProgressBanner(upload: UploadManager.AlbumUpload, onCancel: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().padding(horizontal = CloudAlbumSpacing.lg).padding(top = CloudAlbumSpacing.md)
            .clip(RoundedCornerShape(CloudAlbumRadius.card)).background(CloudAlbumColor.surface).padding(CloudAlbumSpacing.md),
        horizontalArrangement = Arrangement.spacedBy(CloudAlbumSpacing.sm),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        upload.currentThumbnail?.let {
            Image(it.asImageBitmap(), null, Modifier.size(40.dp).clip(RoundedCornerShape(CloudAlbumRadius.compact)), contentScale = ContentScale.Crop)
        }
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(CloudAlbumSpacing.xs)) {
            Text("正在上传 ${upload.displayIndex}/${upload.total}", color = CloudAlbumColor.textPrimary, style = CloudAlbumFont.bodyStrong)
            LinearProgressIndicator(progress = { upload.overall.toFloat() }, modifier = Modifier.fillMaxWidth(), color = CloudAlbumColor.primary)
        }
        Text("取消", Modifier.plainClickable(onClick = onCancel), color = CloudAlbumColor.danger, style = CloudAlbumFont.labelStrong)
    }
}

/**
 * Placeholder for the header that pulses its alpha between 1 and 0.45 every 900 ms, reversing
 * forever. It draws two pill bars of 160×20 and 110×12 dp, then a 56 dp tall block with 10 dp of
 * top padding.
 */
@Composable
fun AlbumDetailHeaderSkeleton() {
    val alpha by rememberInfiniteTransition(label = "header").animateFloat(1f, 0.45f, infiniteRepeatable(tween(900), RepeatMode.Reverse), label = "headerAlpha")
    Column(
        Modifier.fillMaxWidth().alpha(alpha).padding(horizontal = CloudAlbumSpacing.md).padding(bottom = 14.dp),
        verticalArrangement = Arrangement.spacedBy(CloudAlbumSpacing.xs),
    ) {
        listOf(160.dp to 20.dp, 110.dp to 12.dp).forEach { (w, h) ->
            Box(Modifier.size(w, h).clip(CircleShape).background(Color.White.copy(alpha = 0.5f)))
        }
        Box(Modifier.fillMaxWidth().height(56.dp).padding(top = 10.dp).clip(RoundedCornerShape(CloudAlbumRadius.control)).background(Color.White.copy(alpha = 0.4f)))
    }
}

@Composable
fun TopBarTextButton(text: String, onClick: () -> Unit) {
    Text(
        text,
        Modifier.plainClickable(onClick = onClick).padding(horizontal = CloudAlbumSpacing.sm, vertical = CloudAlbumSpacing.xs),
        color = CloudAlbumColor.textPrimary,
        style = CloudAlbumFont.bodyStrong,
    )
}

/**
 * A tile with icon and caption. A red count badge sits at the top end only when badgeCount is
 * above 0, so a count of 3 shows "3" and 0 hides the badge.
 */
@Composable
fun HeaderActionButton(title: String, @DrawableRes iconRes: Int, modifier: Modifier = Modifier, badgeCount: Int = 0, onClick: () -> Unit) {
    Box(modifier) {
        Column(
            Modifier.fillMaxWidth().clip(RoundedCornerShape(CloudAlbumRadius.control)).background(Color.White.copy(alpha = 0.6f))
                .plainClickable(onClick = onClick).padding(vertical = CloudAlbumSpacing.sm),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(CloudAlbumSpacing.xxs),
        ) {
            Image(painterResource(iconRes), null, Modifier.size(20.dp))
            Text(title, color = CloudAlbumColor.textPrimary, style = CloudAlbumFont.caption)
        }
        if (badgeCount > 0) {
            Text(
                "$badgeCount",
                Modifier.align(Alignment.TopEnd).padding(4.dp).clip(CircleShape).background(CloudAlbumColor.danger).padding(horizontal = 5.dp),
                color = Color.White,
                style = CloudAlbumFont.caption11,
            )
        }
    }
}

/**
 * Fixed promotional banner on a background image; the whole banner is one click target.
 */
@Composable
fun MemberBanner(onClick: () -> Unit) {
    Box(Modifier.fillMaxWidth().height(72.dp).clip(RoundedCornerShape(CloudAlbumRadius.card)).plainClickable(onClick = onClick)) {
        Image(painterResource(R.drawable.member_banner_bg), null, Modifier.matchParentSize(), contentScale = ContentScale.Crop)
        Row(
            Modifier.fillMaxSize().padding(horizontal = CloudAlbumSpacing.md),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(CloudAlbumSpacing.sm),
        ) {
            Image(painterResource(R.drawable.member_badge), null, Modifier.size(32.dp))
            Column(Modifier.weight(1f)) {
                Text("开通会员", color = CloudAlbumColor.memberBenefitText, style = CloudAlbumFont.bodyStrong)
                Text("更大空间，无广告浏览与分享", color = CloudAlbumColor.memberInfoText, style = CloudAlbumFont.caption)
            }
            Text("去开通", color = CloudAlbumColor.memberCTAText, style = CloudAlbumFont.labelStrong)
        }
    }
}

/**
 * Priority from top to bottom: a spinner while joining, then the pending label, then the apply
 * label when approval is needed, otherwise the plain join label.
 */
@Composable
fun ShareButtonLabel(shareJoinPending: Boolean, shareNeedsApproval: Boolean, isJoiningShare: MutableState<Boolean>) {
    if (isJoiningShare.value) {
        androidx.compose.material3.CircularProgressIndicator(Modifier.size(18.dp), color = CloudAlbumColor.textPrimary)
    } else {
        Text(
            when {
                shareJoinPending -> "审核中"
                shareNeedsApproval -> "申请加入"
                else -> "加入"
            },
            color = CloudAlbumColor.textPrimary,
            style = CloudAlbumFont.labelStrong,
        )
    }
}

/**
 * Lists the albums a move or copy can target. With no targets, the empty message shows above an
 * empty list. The list height is capped at 72% of the available height.
 */
@Composable
internal fun BatchAlbumTargetSheet(action: BatchTargetAction, targets: List<ApiAlbumListItem>, onSelect: (ApiAlbumListItem) -> Unit, onDismiss: () -> Unit) {
    BottomSheetContainer(onDismiss) {
        Text(action.navigationTitle, Modifier.padding(CloudAlbumSpacing.md), color = CloudAlbumColor.textPrimary, style = CloudAlbumFont.heading)
        if (targets.isEmpty()) EmptyStateView("没有可${action.title}到的相册")
        LazyColumn(
            Modifier.fillMaxWidth().fillMaxHeight(0.72f).padding(horizontal = CloudAlbumSpacing.md),
            verticalArrangement = Arrangement.spacedBy(CloudAlbumSpacing.sm),
        ) {
            items(targets.size) { with(BatchAlbumTargetItem(targets, onSelect, onDismiss)) { Content(it) } }
        }
    }
}

// Device photos and videos grouped by day; the chosen ones go to UploadManager.
@Composable
private fun UploadPickerSheet(session: SessionStore, albumCode: String, queuedIds: Set<String>, onQueued: (Set<String>) -> Unit, onDismiss: () -> Unit) {
    // Local state only. groups is null while loading, which shows the spinner, and an empty list
    // shows the no-photos message.
    val context = LocalContext.current
    var groups by remember { mutableStateOf<List<PhotoDayGroup>?>(null) }
    val selected = remember { mutableStateOf(emptyList<DevicePhoto>()) }
    // The selection is kept as DevicePhoto objects; this set of URI strings is rebuilt on every
    // recomposition for membership checks.
    val selectedUris = selected.value.map { it.uri.toString() }.toSet()
    val toast = rememberToastState()
    LaunchedEffect(Unit) {
        // Runs once on IO. groupBy keeps encounter order, and loadDevicePhotos sorts newest first,
        // so days appear newest first and so do the photos within each day.
        groups = withContext(Dispatchers.IO) { loadDevicePhotos(context) }
            .groupBy { dayStart(it.dateTaken) }.map { (day, photos) -> PhotoDayGroup(day, photos) }
    }
    BottomSheetContainer(onDismiss) {
        Row(Modifier.fillMaxWidth().height(52.dp).padding(horizontal = CloudAlbumSpacing.md), verticalAlignment = Alignment.CenterVertically) {
            Text("选择照片/视频", Modifier.weight(1f), color = CloudAlbumColor.textPrimary, style = CloudAlbumFont.heading)
            TopBarTextButton("取消", onDismiss)
        }
        val list = groups
        when {
            list == null -> com.qualazo.sharedcloudalbum.designsystem.LoadingStateView()
            list.isEmpty() -> EmptyStateView("设备上没有照片")
            else -> LazyColumn(Modifier.fillMaxWidth().fillMaxHeight(0.72f)) {
                // Each day gets its header followed by rows of thumbnails.
                list.forEach { group ->
                    stickyDayHeader(group, queuedIds, selectedUris, selected)
                    // Four cells per row. For example, 10 photos become rows of 4, 4 and 2.
                    items(group.photos.chunked(4)) { row ->
                        Row(Modifier.padding(horizontal = 2.dp), horizontalArrangement = Arrangement.spacedBy(2.dp)) {
                            row.forEach { photo -> DevicePhotoCell(photo, photo.uri.toString() in selectedUris, photo.uri.toString() in queuedIds) { toggleSelect(photo, selectedUris, queuedIds, selected) } }
                            // Spacers fill the missing cells so the last row's cells keep a
                            // quarter width; a row of 2 gets 2 spacers.
                            repeat(4 - row.size) { Spacer(Modifier.weight(1f)) }
                        }
                        Spacer(Modifier.height(2.dp))
                    }
                }
            }
        }
        Box(Modifier.align(Alignment.CenterHorizontally)) { CloudAlbumToast(toast.message) }
        BottomPrimaryButtonBar("上传(${selected.value.size})") {
            // UploadManager runs one batch per album, so the selection stays until the running one ends.
            if (UploadManager.isUploading(albumCode)) {
                toast.show("正在上传，请等本次上传完成后再试")
            } else if (selected.value.isNotEmpty()) {
                // Converts the picked photos to UploadManager.PickedMedia and queues them with the
                // session token and user ID. The new URIs are then merged into the queued set
                // before the sheet closes.
                UploadManager.enqueue(context, selected.value.map { UploadManager.PickedMedia(it.uri, it.isVideo, it.displayName, it.mimeType) }, albumCode, session.token, session.userID)
                onQueued(queuedIds + selectedUris)
                onDismiss()
            }
        }
    }
}

/**
 * Needs RowScope for weight(1f), which gives each cell a quarter of the row, and aspectRatio makes
 * it square. A queued cell shows a label instead of the selection badge.
 */
@Composable
private fun androidx.compose.foundation.layout.RowScope.DevicePhotoCell(photo: DevicePhoto, isSelected: Boolean, isQueued: Boolean, onClick: () -> Unit) {
    Box(Modifier.weight(1f).aspectRatio(1f).background(CloudAlbumColor.gray200).plainClickable(onClick = onClick)) {
        AsyncImage(model = photo.uri, contentDescription = photo.displayName, modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
        if (photo.isVideo) Image(painterResource(R.drawable.video_play_icon), null, Modifier.align(Alignment.Center).size(24.dp))
        if (isQueued) Text("已加入", Modifier.align(Alignment.BottomCenter), color = Color.White, style = CloudAlbumFont.caption11)
        else SelectionBadge(isSelected, CloudAlbumColor.primary, Modifier.align(Alignment.TopEnd).padding(4.dp))
    }
}

/**
 * Midnight at the start of the given instant's day in the device's default time zone. For example,
 * 15:30 maps to 00:00:00.000 of the same day.
 */
private fun dayStart(millis: Long): Long = Calendar.getInstance().apply {
    timeInMillis = millis; set(Calendar.HOUR_OF_DAY, 0); set(Calendar.MINUTE, 0); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
}.timeInMillis

// 今天 / 昨天 / M月d日 周X (with the year when it is not this year).
internal fun dayTitle(dayStart: Long): String {
    val today = dayStart(System.currentTimeMillis())
    if (dayStart == today) return "今天"
    // today - 1 ms is the last millisecond of the previous day, so dayStart of it gives
    // yesterday's midnight.
    if (dayStart == dayStart(today - 1)) return "昨天"
    val c = Calendar.getInstance().apply { timeInMillis = dayStart }
    // The year is prefixed only when it differs from the current calendar year.
    val year = if (c.get(Calendar.YEAR) != Calendar.getInstance().get(Calendar.YEAR)) "${c.get(Calendar.YEAR)}年" else ""
    // Calendar months are zero-based, hence the + 1. DAY_OF_WEEK runs from 1 for Sunday, so Sunday
    // takes index 0 and Wednesday (4) takes index 3.
    return "$year${c.get(Calendar.MONTH) + 1}月${c.get(Calendar.DAY_OF_MONTH)}日 周" + "日一二三四五六"[c.get(Calendar.DAY_OF_WEEK) - 1]
}

/**
 * Queries images, then videos, with a null projection, which returns every column. A missing
 * column gives index -1 and is read as null or 0, and a null cursor contributes nothing. Both
 * lists are merged and sorted newest first.
 */
private fun loadDevicePhotos(context: Context): List<DevicePhoto> =
    listOf(MediaStore.Images.Media.EXTERNAL_CONTENT_URI to false, MediaStore.Video.Media.EXTERNAL_CONTENT_URI to true).flatMap { (base, isVideo) ->
        context.contentResolver.query(base, null, null, null, null)?.use { c ->
            val id = c.getColumnIndex(MediaStore.MediaColumns._ID)
            val name = c.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME)
            val mime = c.getColumnIndex(MediaStore.MediaColumns.MIME_TYPE)
            val taken = c.getColumnIndex(MediaStore.MediaColumns.DATE_TAKEN)
            val added = c.getColumnIndex(MediaStore.MediaColumns.DATE_ADDED)
            buildList {
                while (c.moveToNext()) {
                    // DATE_TAKEN is already in milliseconds and is used when positive. Otherwise
                    // DATE_ADDED, which is in seconds, is scaled, so 1000 s becomes 1,000,000 ms.
                    // Without either column the date is 0.
                    val date = (if (taken >= 0) c.getLong(taken) else 0L).takeIf { it > 0 } ?: (if (added >= 0) c.getLong(added) * 1000 else 0L)
                    // The content URI is the collection URI with the row's _ID appended.
                    add(DevicePhoto(ContentUris.withAppendedId(base, c.getLong(id)), date, isVideo, if (mime >= 0) c.getString(mime) else null, if (name >= 0) c.getString(name) else null))
                }
            }
        }.orEmpty()
    }.sortedByDescending { it.dateTaken }

// ---- Album loading: the silent reloads pass showLoading = false and keep the loaded pages on failure.

internal suspend fun load(
    shareCode: String,
    albumCode: String,
    session: SessionStore,
    state: MutableState<LoadState<AlbumViewResponse>>,
    entryShareInfo: MutableState<ApiShareInfo?>,
    currentPassword: MutableState<String?>,
    sharePasswordInput: MutableState<String>,
    sharePasswordError: MutableState<String?>,
    showSharePassword: MutableState<Boolean>,
    name: MutableState<String>,
    coverThumbUrl: MutableState<String?>,
    collectedIDs: MutableState<Set<Int>>,
    albumSubscribed: MutableState<Boolean>,
    toast: MutableState<String?>,
    showLoading: Boolean = false,
) {
    // Only full loads switch to Loading, so silent reloads keep the current content on screen
    // while they run.
    if (showLoading) state.value = LoadState.Loading
    // An empty share code means the requests carry no share context.
    val share = shareCode.ifEmpty { null }
    try {
        // Share info is fetched only once per screen; later reloads reuse it.
        if (share != null && entryShareInfo.value == null) entryShareInfo.value = CloudAlbumService.shareInfo(albumCode, shareCode)
        // Always requests page 1 with 48 items, so a reload drops pages added by loadMore and
        // starts again from the first page.
        val resp = CloudAlbumService.albumView(session.token, albumCode, 1, 48, share, currentPassword.value)
        state.value = LoadState.Loaded(resp)
        // Any success closes the password dialog and clears its error.
        showSharePassword.value = false
        sharePasswordError.value = null
        // Without albumInfo the response is still stored, but the name, cover, favourites and
        // subscription are left as they were.
        val info = resp.albumInfo ?: return
        name.value = info.name
        if (info.coverImg.isNotBlank()) {
            // A failed cover preview only clears the thumbnail URL and does not fail the load.
            coverThumbUrl.value = runCatching { CloudAlbumService.requestCoverPreview(session.token, albumCode, share, currentPassword.value).url }.getOrNull()
        }
        // Replaces the favourite set with the status of the first page's IDs, and only when signed
        // in.
        if (session.isLoggedIn) collectedIDs.value = CloudAlbumService.collectStatus(session.token, resp.mediaList.map { it.id })
        if (AlbumRole.isMember(info.role)) albumSubscribed.value = CloudAlbumService.albumSubscriptionStatus(session.token, albumCode)
    } catch (e: CancellationException) {
        // Cancellation is rethrown so that leaving the screen cancels the load instead of showing
        // an error.
        throw e
    } catch (e: Exception) {
        val message = e.apiMessage("网络异常，请重试")
        // Applies to share requests whose message contains the password wording. The dialog is
        // refilled with the last password. On a first attempt currentPassword is null, so no error
        // is shown. After a wrong password the server's message appears under the field.
        if (share != null && message.contains("密码")) {
            // A share with a password: ask for it; a wrong one shows the server's message.
            sharePasswordInput.value = currentPassword.value.orEmpty()
            sharePasswordError.value = if (currentPassword.value != null) message else null
            showSharePassword.value = true
            state.value = LoadState.Failed(message)
        } else if (showLoading || state.value !is LoadState.Loaded) {
            state.value = LoadState.Failed(message)
        } else {
            toast.value = message
        }
    }
}

internal suspend fun loadMore(
    isCollection: Boolean,
    session: SessionStore,
    albumCode: String,
    shareCode: String,
    state: MutableState<LoadState<AlbumViewResponse>>,
    isLoadingMore: MutableState<Boolean>,
    currentPassword: MutableState<String?>,
    collectedIDs: MutableState<Set<Int>>,
    toast: MutableState<String?>,
) {
    // Needs loaded content and no run in progress. The merge below appends to the response
    // captured here.
    val resp = (state.value as? LoadState.Loaded)?.value ?: return
    if (isLoadingMore.value) return
    isLoadingMore.value = true
    // Continues from the stored page number and size. For example, after page 2 of size 48 it
    // requests page 3 with size 48.
    val next = resp.pageInfo.page + 1
    val share = shareCode.ifEmpty { null }
    try {
        state.value = LoadState.Loaded(
            if (isCollection) {
                val more = CloudAlbumService.albumView(session.token, albumCode, next, resp.pageInfo.size, share, currentPassword.value)
                val known = resp.childAlbumList.map { it.albumCode }.toSet()
                resp.copy(childAlbumList = resp.childAlbumList + more.childAlbumList.filter { it.albumCode !in known }, pageInfo = more.pageInfo)
            } else {
                val more = CloudAlbumService.albumContentPage(session.token, albumCode, next, resp.pageInfo.size, share, currentPassword.value)
                val known = resp.mediaList.map { it.id }.toSet()
                val added = more.list.filter { it.id !in known }
                // Favourite status is fetched for the newly added IDs only and merged into the
                // existing set.
                if (session.isLoggedIn) collectedIDs.value = collectedIDs.value + CloudAlbumService.collectStatus(session.token, added.map { it.id })
                // The new page's pageInfo replaces the old one, so the next call continues from
                // it.
                resp.copy(mediaList = resp.mediaList + added, pageInfo = more.pageInfo)
            }
        )
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        toast.value = e.apiMessage("加载失败")
        // Stops the footer from spinning on a page that failed.
        state.value = LoadState.Loaded(resp.copy(pageInfo = resp.pageInfo.copy(hasMoreHint = false)))
    } finally {
        // Cleared in finally, so a later call can run even after a failure.
        isLoadingMore.value = false
    }
}

/**
 * Passes every argument unchanged to loadMore, with the album code named code.
 */
internal suspend fun loadMoreAlbumPage(
    isCollection: Boolean,
    session: SessionStore,
    code: String,
    shareCode: String,
    state: MutableState<LoadState<AlbumViewResponse>>,
    isLoadingMore: MutableState<Boolean>,
    currentPassword: MutableState<String?>,
    collectedIDs: MutableState<Set<Int>>,
    toast: MutableState<String?>,
) = loadMore(isCollection, session, code, shareCode, state, isLoadingMore, currentPassword, collectedIDs, toast)

// Joins directly, or applies with a remark when the share needs approval (the remark dialog calls this again).
internal suspend fun JoinShareBlock(
    shareCode: String,
    shareJoinPending: Boolean,
    shareCanJoin: Boolean,
    session: SessionStore,
    shareNeedsApproval: Boolean,
    albumCode: String,
    isJoiningShare: MutableState<Boolean>,
    showLogin: MutableState<Boolean>,
    showJoinRemark: MutableState<Boolean>,
    currentPassword: MutableState<String?>,
    joinRemark: MutableState<String>,
    toast: MutableState<String?>,
    state: MutableState<LoadState<AlbumViewResponse>>,
    entryShareInfo: MutableState<ApiShareInfo?>,
    sharePasswordInput: MutableState<String>,
    sharePasswordError: MutableState<String?>,
    showSharePassword: MutableState<Boolean>,
    name: MutableState<String>,
    coverThumbUrl: MutableState<String?>,
    collectedIDs: MutableState<Set<Int>>,
    albumSubscribed: MutableState<Boolean>,
    batchError: MutableState<String?>,
) {
    // Does nothing when joining is not allowed, a request is already pending, or a join is in
    // progress.
    if (!shareCanJoin || shareJoinPending || isJoiningShare.value) return
    // A signed-out user is sent to the login screen, and nothing is sent to the server.
    if (!session.isLoggedIn) { showLogin.value = true; return }
    // The first call for a share that needs approval only opens the remark dialog with a blank
    // remark. That dialog's confirm calls this again with showJoinRemark already true.
    if (shareNeedsApproval && !showJoinRemark.value) { joinRemark.value = ""; showJoinRemark.value = true; return }
    // Also shows the spinner in ShareButtonLabel and blocks re-entry through the guard above.
    isJoiningShare.value = true
    try {
        if (shareNeedsApproval) {
            CloudAlbumService.applyJoin(session.token, albumCode, shareCode, currentPassword.value, description = joinRemark.value.trim())
            toast.value = "已提交申请，等待审核"
        } else {
            CloudAlbumService.joinAlbum(session.token, albumCode, shareCode, currentPassword.value)
            toast.value = "已加入"
        }
        showJoinRemark.value = false
        AppEvents.post(AppEvents.Event.AlbumListNeedsRefresh)
        // A silent reload refreshes the album so the new role or pending status shows.
        load(shareCode, albumCode, session, state, entryShareInfo, currentPassword, sharePasswordInput, sharePasswordError, showSharePassword, name, coverThumbUrl, collectedIDs, albumSubscribed, toast)
    } catch (e: Exception) {
        // Errors go to batchError, which the screen shows in a MessageDialog.
        batchError.value = e.apiMessage("加入失败")
    } finally {
        isJoiningShare.value = false
    }
}

// ---- Batch bodies: each runs once with isBatchOperating set, leaves batch mode on success, and reports a failure in batchError.

private suspend fun runBatch(isBatchOperating: MutableState<Boolean>, batchError: MutableState<String?>, fallback: String, block: suspend () -> Unit) {
    // The flag is set before the body runs and cleared in finally, so it is reset even when the
    // body throws.
    isBatchOperating.value = true
    try {
        block()
    } catch (e: Exception) {
        // The failure text is the exception's API message, or the given fallback.
        batchError.value = e.apiMessage(fallback)
    } finally {
        isBatchOperating.value = false
    }
}

/**
 * Called by each body only after its work succeeds, so a failure keeps the selection for a retry.
 */
private fun endBatch(isBatchMode: MutableState<Boolean>, selectedMediaIDs: MutableState<Set<Int>>) {
    isBatchMode.value = false
    selectedMediaIDs.value = emptySet()
}

internal suspend fun deleteSelectedMedia(
    mediaItems: List<AlbumMediaItem>,
    session: SessionStore,
    albumCode: String,
    isBatchOperating: MutableState<Boolean>,
    selectedMediaIDs: MutableState<Set<Int>>,
    isBatchMode: MutableState<Boolean>,
    shareCode: String,
    state: MutableState<LoadState<AlbumViewResponse>>,
    entryShareInfo: MutableState<ApiShareInfo?>,
    currentPassword: MutableState<String?>,
    sharePasswordInput: MutableState<String>,
    sharePasswordError: MutableState<String?>,
    showSharePassword: MutableState<Boolean>,
    name: MutableState<String>,
    coverThumbUrl: MutableState<String?>,
    collectedIDs: MutableState<Set<Int>>,
    albumSubscribed: MutableState<Boolean>,
    toast: MutableState<String?>,
    batchError: MutableState<String?>,
) = runBatch(isBatchOperating, batchError, "删除失败") {
    // Only selected IDs that are in the current media list are deleted. For example, a selection
    // of {5, 9} with loaded IDs {5, 7} deletes only 5, and the toast reports 1.
    val ids = selectedMediaIDs.value.filter { id -> mediaItems.any { it.id == id } }
    // Removes items one at a time. A failure stops the remaining removals and skips endBatch,
    // leaving batch mode and the selection in place while the error dialog shows.
    ids.forEach { CloudAlbumService.removeMedia(session.token, albumCode, it) }
    endBatch(isBatchMode, selectedMediaIDs)
    toast.value = "已删除${ids.size}项"
    AppEvents.post(AppEvents.Event.AlbumListNeedsRefresh)
    // A silent reload fetches page 1 again without the removed media.
    load(shareCode, albumCode, session, state, entryShareInfo, currentPassword, sharePasswordInput, sharePasswordError, showSharePassword, name, coverThumbUrl, collectedIDs, albumSubscribed, toast)
}

internal suspend fun runBatchTargetAction(
    mediaItems: List<AlbumMediaItem>,
    session: SessionStore,
    albumCode: String,
    isBatchOperating: MutableState<Boolean>,
    batchTargetAction: MutableState<BatchTargetAction?>,
    selectedMediaIDs: MutableState<Set<Int>>,
    isBatchMode: MutableState<Boolean>,
    shareCode: String,
    state: MutableState<LoadState<AlbumViewResponse>>,
    entryShareInfo: MutableState<ApiShareInfo?>,
    currentPassword: MutableState<String?>,
    sharePasswordInput: MutableState<String>,
    sharePasswordError: MutableState<String?>,
    showSharePassword: MutableState<Boolean>,
    name: MutableState<String>,
    coverThumbUrl: MutableState<String?>,
    collectedIDs: MutableState<Set<Int>>,
    albumSubscribed: MutableState<Boolean>,
    toast: MutableState<String?>,
    batchError: MutableState<String?>,
    action: BatchTargetAction,
    targetAlbumCode: String,
) = runBatch(isBatchOperating, batchError, "${action.title}失败") {
    // The target sheet is closed before the work starts.
    batchTargetAction.value = null
    val ids = selectedMediaIDs.value.filter { id -> mediaItems.any { it.id == id } }
    ids.forEach {
        // One request per media item, in the order of the selected set.
        if (action == BatchTargetAction.MOVE) CloudAlbumService.moveMedia(session.token, albumCode, targetAlbumCode, it)
        else CloudAlbumService.copyMedia(session.token, albumCode, targetAlbumCode, it)
    }
    endBatch(isBatchMode, selectedMediaIDs)
    toast.value = if (action == BatchTargetAction.MOVE) "已移动${ids.size}项" else "已复制${ids.size}项"
    AppEvents.post(AppEvents.Event.AlbumListNeedsRefresh)
    // Both actions ask the target album to refresh.
    AppEvents.post(AppEvents.Event.AlbumMediaNeedsRefresh(targetAlbumCode))
    // Only a move changes this album's contents, so only a move reloads it.
    if (action == BatchTargetAction.MOVE) {
        load(shareCode, albumCode, session, state, entryShareInfo, currentPassword, sharePasswordInput, sharePasswordError, showSharePassword, name, coverThumbUrl, collectedIDs, albumSubscribed, toast)
    }
}

internal suspend fun toggleSelectedFavorite(
    mediaItems: List<AlbumMediaItem>,
    session: SessionStore,
    albumCode: String,
    isBatchOperating: MutableState<Boolean>,
    selectedMediaIDs: MutableState<Set<Int>>,
    batchError: MutableState<String?>,
    collectedIDs: MutableState<Set<Int>>,
    isBatchMode: MutableState<Boolean>,
    toast: MutableState<String?>,
) = runBatch(isBatchOperating, batchError, "收藏失败") {
    // Keeps only selected IDs present in the loaded media. If none are present, the list is empty
    // and all() is true, so the unfavourite branch runs with no requests.
    val ids = selectedMediaIDs.value.filter { id -> mediaItems.any { it.id == id } }
    // All selected already collected: unfavourite them; otherwise favourite the rest.
    if (ids.all { it in collectedIDs.value }) {
        ids.forEach { CloudAlbumService.uncollectMedia(session.token, it) }
        // The local set is updated directly instead of reloading, and per-item events are posted.
        collectedIDs.value = collectedIDs.value - ids.toSet()
        ids.forEach { AppEvents.post(AppEvents.Event.FavoriteItemRemoved(it)) }
        toast.value = "已取消收藏"
    } else {
        val todo = ids.filter { it !in collectedIDs.value }
        // All not-yet-collected items are sent in one request, while the uncollect branch sends
        // one request per item.
        CloudAlbumService.collectMedia(session.token, albumCode, todo)
        collectedIDs.value = collectedIDs.value + todo
        todo.forEach { AppEvents.post(AppEvents.Event.FavoriteItemCollected(it)) }
        toast.value = "已收藏${todo.size}项"
    }
    AppEvents.post(AppEvents.Event.FavoriteListNeedsRefresh)
    endBatch(isBatchMode, selectedMediaIDs)
}

internal suspend fun downloadSelectedMedia(
    mediaItems: List<AlbumMediaItem>,
    context: Context,
    session: SessionStore,
    isBatchOperating: MutableState<Boolean>,
    selectedMediaIDs: MutableState<Set<Int>>,
    batchError: MutableState<String?>,
    albumCode: String,
    isBatchMode: MutableState<Boolean>,
    toast: MutableState<String?>,
) = runBatch(isBatchOperating, batchError, "下载失败") {
    // Keeps the order of the loaded media list rather than the order of selection.
    val items = mediaItems.filter { it.id in selectedMediaIDs.value }
    toast.value = "正在下载${items.size}项…"
    // Items are handled one after another. A failure stops the rest and skips endBatch.
    items.forEach { item ->
        val alloc = CloudAlbumService.requestOriginalDownload(item.resourceMd5, session.token, item.id, albumCode)
        // The reported duration covers the cache fetch and the gallery save, but not the request
        // for the download URL.
        val started = System.currentTimeMillis()
        // The cache key is built from the resource MD5, the URL and the "origin" tag.
        val file = MediaDiskCache.getOrDownload(context, alloc.url, MediaDiskCache.key(item.resourceMd5, alloc.url, "origin"), "")
        saveToGallery(context, file, item)
        // Reports success with the size of the cached file.
        CloudAlbumService.reportOriginalDownload(alloc.requestId, "success", session.token, bytesReceived = file.length(), durationMS = System.currentTimeMillis() - started)
        CloudAlbumService.recordDownload(session.token, albumCode, item.id)
    }
    AppEvents.post(AppEvents.Event.DownloadListNeedsRefresh)
    endBatch(isBatchMode, selectedMediaIDs)
    toast.value = "已保存${items.size}项到相册"
}

// Inserts the file into the device gallery (Pictures or Movies / SharedCloudAlbum) under the media's
// file name; the batch download and the viewer's download share it.
internal suspend fun saveToGallery(context: Context, file: File, item: AlbumMediaItem) = withContext(Dispatchers.IO) {
    // Falls back to imgCode, or to the numeric ID, plus an extension chosen by type. For example,
    // a video with ID 42 and empty filename and imgCode becomes "42.mp4".
    val displayName = item.filename.ifEmpty { "${item.imgCode.ifEmpty { "${item.id}" }}.${if (item.isVideo) "mp4" else "jpg"}" }
    val isVideo = item.isVideo
    // The MIME type comes from the lowercased extension; an unknown or missing extension falls
    // back to MP4 or JPEG by type.
    val mime = android.webkit.MimeTypeMap.getSingleton().getMimeTypeFromExtension(displayName.substringAfterLast('.', "").lowercase())
        ?: if (isVideo) "video/mp4" else "image/jpeg"
    val values = ContentValues().apply {
        put(MediaStore.MediaColumns.DISPLAY_NAME, displayName)
        put(MediaStore.MediaColumns.MIME_TYPE, mime)
        // RELATIVE_PATH exists only from API 29; on older releases the system chooses where the
        // file goes.
        if (Build.VERSION.SDK_INT >= 29) put(MediaStore.MediaColumns.RELATIVE_PATH, (if (isVideo) "Movies" else "Pictures") + "/SharedCloudAlbum")
    }
    val base = if (isVideo) MediaStore.Video.Media.EXTERNAL_CONTENT_URI else MediaStore.Images.Media.EXTERNAL_CONTENT_URI
    // A null insert result throws, which runBatch turns into the batch error dialog.
    val uri = context.contentResolver.insert(base, values) ?: throw IllegalStateException("无法保存到相册")
    // A null output stream also throws, inside the use block, so the file is never read into
    // nothing.
    context.contentResolver.openOutputStream(uri).use { out -> file.inputStream().use { it.copyTo(out ?: throw IllegalStateException("无法保存到相册")) } }
}

internal suspend fun shareSelectedMedia(
    session: SessionStore,
    albumCode: String,
    context: Context,
    isBatchOperating: MutableState<Boolean>,
    selectedMediaIDs: MutableState<Set<Int>>,
    batchError: MutableState<String?>,
    isBatchMode: MutableState<Boolean>,
) = runBatch(isBatchOperating, batchError, "分享失败") {
    // Sends every selected ID, not just those present in the loaded list.
    val result = CloudAlbumService.createPhotoTempShare(session.token, albumCode, selectedMediaIDs.value.toList())
    // uniqueId is URI-encoded so reserved characters cannot break the query string.
    val link = "sharedcloudalbum://${CloudAlbumRoute.PHOTO_TEMP_SHARE}?uniqueId=${Uri.encode(result.uniqueId)}"
    (context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).setPrimaryClip(ClipData.newPlainText("分享链接", link))
    // The link is copied to the clipboard and also offered through a share chooser.
    // FLAG_ACTIVITY_NEW_TASK is required when the context is not an Activity.
    context.startActivity(Intent.createChooser(Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, link), "分享照片").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    // The batch ends once the chooser has been started, whether or not anything is shared.
    endBatch(isBatchMode, selectedMediaIDs)
}

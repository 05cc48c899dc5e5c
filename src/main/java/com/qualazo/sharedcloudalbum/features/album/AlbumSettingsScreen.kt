/*
 * Shows an album's or collection's settings as a full-screen overlay and sends every change to
 * CloudAlbumService. Local states start from ApiAlbumInfo, so edits show at once. Dialogs and
 * sheets open through flags, and their work goes through work(), which permits a single change at
 * a time and shows failures as a toast. Switches and the photo order change the value first and
 * hand the previous value to their save functions. Successful saves call onChanged and may post an
 * album list refresh event; delete or leave also returns to the previous screen.
 */
package com.qualazo.sharedcloudalbum.features.album

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import com.qualazo.sharedcloudalbum.components.EmptyStateView
import com.qualazo.sharedcloudalbum.components.SettingsEntryRow
import com.qualazo.sharedcloudalbum.components.ThumbnailGrid
import com.qualazo.sharedcloudalbum.components.ThumbnailGridCornerStyle
import com.qualazo.sharedcloudalbum.components.ThumbnailGridItem
import com.qualazo.sharedcloudalbum.components.ThumbnailGridLayout
import com.qualazo.sharedcloudalbum.core.AlbumMediaItem
import com.qualazo.sharedcloudalbum.core.AlbumRole
import com.qualazo.sharedcloudalbum.core.ApiAlbumInfo
import com.qualazo.sharedcloudalbum.core.AppEvents
import com.qualazo.sharedcloudalbum.core.CloudAlbumService
import com.qualazo.sharedcloudalbum.core.SessionStore
import com.qualazo.sharedcloudalbum.core.apiMessage
import com.qualazo.sharedcloudalbum.designsystem.CloudAlbumColor
import com.qualazo.sharedcloudalbum.designsystem.CloudAlbumFont
import com.qualazo.sharedcloudalbum.designsystem.CloudAlbumRadius
import com.qualazo.sharedcloudalbum.designsystem.CloudAlbumScreen
import com.qualazo.sharedcloudalbum.designsystem.CloudAlbumSpacing
import com.qualazo.sharedcloudalbum.designsystem.CloudAlbumToast
import com.qualazo.sharedcloudalbum.designsystem.plainClickable
import com.qualazo.sharedcloudalbum.designsystem.rememberToastState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * A settings row with a title, an optional description and an action shown either as a pill or as
 * a text link; the row is clickable only if the action is shown and enabled.
 */
@Composable
private fun SettingsActionRow(
    title: String,
    description: String,
    actionText: String,
    showAction: Boolean = true,
    showExtraAction: Boolean = false,
    extraActionPrimary: Boolean = false,
    enabled: Boolean = true,
    onClick: () -> Unit,
) {
    Row(
        modifier = Modifier.fillMaxWidth().plainClickable(enabled && showAction, onClick).padding(CloudAlbumSpacing.md),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(modifier = Modifier.weight(1f)) {
            Text(title, color = CloudAlbumColor.textPrimary, style = CloudAlbumFont.buttonPrimary)
            if (description.isNotEmpty()) Text(description, color = CloudAlbumColor.settingsValue, style = CloudAlbumFont.body14)
        }
        // The extra action is a pill button; the plain action is a text link.
        if (showAction && showExtraAction) {
            Text(
                actionText,
                modifier = Modifier.clip(RoundedCornerShape(CloudAlbumRadius.control)).background(if (extraActionPrimary) CloudAlbumColor.primary else CloudAlbumColor.gray100)
                    .padding(horizontal = CloudAlbumSpacing.md, vertical = CloudAlbumSpacing.xs),
                color = if (extraActionPrimary) CloudAlbumColor.textPrimary else CloudAlbumColor.danger,
                style = CloudAlbumFont.bodyStrong,
            )
        } else if (showAction) {
            // A disabled action is drawn in the tertiary color.
            Text(actionText, color = if (enabled) CloudAlbumColor.interactive else CloudAlbumColor.textTertiary, style = CloudAlbumFont.bodyStrong)
        }
    }
}

// The switch is set at once; the saver puts the previous value back when the server refuses.
@Composable
private fun SettingsSwitchRow(title: String, description: String, state: MutableState<Boolean>, enabled: Boolean, onSave: (checked: Boolean, previous: Boolean) -> Unit) {
    // The previous value is read before the state changes, so the saver receives both values.
    fun toggle(checked: Boolean) {
        val previous = state.value
        state.value = checked
        onSave(checked, previous)
    }
    Row(modifier = Modifier.fillMaxWidth().plainClickable(enabled) { toggle(!state.value) }.padding(CloudAlbumSpacing.md), verticalAlignment = Alignment.CenterVertically) {
        Column(modifier = Modifier.weight(1f)) {
            Text(title, color = CloudAlbumColor.textPrimary, style = CloudAlbumFont.buttonPrimary)
            Text(description, color = CloudAlbumColor.settingsValue, style = CloudAlbumFont.body14)
        }
        // The switch and the row click go through the same toggle, so both paths save the same
        // way.
        Switch(checked = state.value, onCheckedChange = ::toggle, enabled = enabled)
    }
}

/**
 * A section label followed by a rounded surface that holds the rows.
 */
@Composable
private fun SettingsSection(label: String, content: @Composable ColumnScope.() -> Unit) {
    Text(label, modifier = Modifier.padding(top = CloudAlbumSpacing.sm), color = CloudAlbumColor.settingsSectionLabel, style = CloudAlbumFont.settingsLabel)
    Column(modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(CloudAlbumRadius.card)).background(CloudAlbumColor.surface), content = content)
}

@Composable
private fun TextEditDialog(title: String, initial: String, singleLine: Boolean, onDismiss: () -> Unit, onSave: (String) -> Unit) {
    // The text is remembered from the first composition, so a later change to initial does not
    // overwrite what the user typed.
    val text = remember { mutableStateOf(initial) }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = { onDismiss(); onSave(text.value.trim()) }, enabled = !singleLine || text.value.isNotBlank()) { Text("保存") } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("取消") } },
        title = { Text(title) },
        text = { OutlinedTextField(value = text.value, onValueChange = { text.value = it }, singleLine = singleLine) },
    )
}

/**
 * Takes its starting values from info; canManage controls editing, isCollection picks wording and
 * pin mode, and onChanged is called after successful saves.
 */
@Composable
internal fun AlbumSettingsScreen(
    navController: NavHostController,
    session: SessionStore,
    albumCode: String,
    info: ApiAlbumInfo,
    canManage: Boolean,
    isCollection: Boolean,
    coverUrl: String?,
    onChanged: () -> Unit,
    onDismiss: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    val toast = rememberToastState()
    val isWorking = remember { mutableStateOf(false) }
    // Local copies of the server values; the flags are true when the matching info field is 1.
    val name = remember { mutableStateOf(info.name) }
    val coverImgMd5 = remember { mutableStateOf(info.coverImg) }
    val coverCandidates = remember { mutableStateOf<List<AlbumMediaItem>>(emptyList()) }
    val showCoverPicker = remember { mutableStateOf(false) }
    val notice = remember { mutableStateOf(info.albumNotice) }
    val downloadSet = remember { mutableStateOf(info.downloadSet == 1) }
    val shareSet = remember { mutableStateOf(info.shareSet == 1) }
    val filenameMode = remember { mutableStateOf(info.filenameMode == 1) }
    val photoOrderType = remember { mutableStateOf(info.orderType) }
    val photoOrderSaving = remember { mutableStateOf(false) }
    val showMovePicker = remember { mutableStateOf(false) }
    val showPinManager = remember { mutableStateOf(false) }
    val showShareLinks = remember { mutableStateOf(false) }
    val showUploadRequests = remember { mutableStateOf(false) }
    // "name" or "notice" while its editor is open.
    val editing = remember { mutableStateOf<String?>(null) }
    val confirmExit = remember { mutableStateOf(false) }
    val subscribed = remember { mutableStateOf(false) }
    // Only the owner may move or delete; other members leave the album instead.
    val isOwner = info.role == "owner"
    val isMember = AlbumRole.isMember(info.role)
    val albumWord = if (isCollection) "相册集" else "相册"
    BackHandler(onBack = onDismiss)

    LaunchedEffect(albumCode) {
        // Members only; if the status request fails, the button shows as not subscribed.
        if (isMember) subscribed.value = runCatching { CloudAlbumService.albumSubscriptionStatus(session.token, albumCode) }.getOrDefault(false)
    }

    // Runs one change with the busy flag set; a failure shows its message.
    fun work(fallback: String, action: suspend () -> Unit) {
        // Returns if a change is running, so a double tap cannot start two requests.
        if (isWorking.value) return
        isWorking.value = true
        scope.launch {
            try {
                action()
            } catch (e: Exception) {
                toast.show(e.apiMessage(fallback))
            } finally {
                isWorking.value = false
            }
        }
    }

    // Posts a list refresh event, notifies the caller and shows the message.
    fun saved(message: String) {
        AppEvents.post(AppEvents.Event.AlbumListNeedsRefresh)
        onChanged()
        toast.show(message)
    }

    // The overlay takes every touch, so nothing reaches the detail screen under it.
    Box(modifier = Modifier.fillMaxSize().pointerInput(Unit) {}) {
        // While the pin manager is open it replaces the settings screen; collections manage child
        // album order, and albums manage pinned photos.
        if (showPinManager.value) {
            AlbumPinManagerScreen(session, albumCode, if (isCollection) AlbumPinManagerMode.ALBUMS else AlbumPinManagerMode.MEDIA, onChanged) { showPinManager.value = false }
        } else CloudAlbumScreen(
            title = if (canManage) "${albumWord}设置" else "${albumWord}详情",
            backgroundColor = CloudAlbumColor.settingsBackground,
            leading = { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "返回", modifier = Modifier.size(24.dp).plainClickable(onClick = onDismiss)) },
        ) {
            SettingsSection("基本信息") {
                SettingsActionRow("名称", name.value, "修改", showAction = canManage, enabled = !isWorking.value) { editing.value = "name" }
                // Uses the thumbnail of the candidate whose md5 matches the current cover, once
                // candidates are loaded, and otherwise the cover URL passed in.
                SettingsEntryRow(
                    title = "封面",
                    thumbnailUrl = coverCandidates.value.firstOrNull { it.resourceMd5 == coverImgMd5.value }?.thumbnailUrl ?: coverUrl,
                    subtitle = "未设置",
                    showsChevron = canManage,
                ) {
                    // Loads the cover candidates, which opens the picker, only for managers and
                    // when no change is running.
                    if (canManage && !isWorking.value) scope.launch { loadCoverCandidates(session, albumCode, toast, isWorking, coverCandidates, showCoverPicker) }
                }
                SettingsActionRow("公告", notice.value.ifEmpty { "暂无公告" }, "编辑", showAction = canManage, enabled = !isWorking.value) { editing.value = "notice" }
            }
            SettingsSection("照片") {
                if (!isCollection) {
                    // Order type 2 is labeled earliest uploaded first, and any other value latest
                    // first. Each tap switches to the other type, shows it at once and passes the
                    // previous value to the save call; the row stays disabled while
                    // photoOrderSaving is true.
                    SettingsActionRow("照片排序", if (photoOrderType.value == 2) "最早上传在前" else "最新上传在前", "切换", showAction = canManage, enabled = !photoOrderSaving.value) {
                        val previous = photoOrderType.value
                        photoOrderSaving.value = true
                        if (previous == 2) {
                            photoOrderType.value = 1
                            scope.launch { setPhotoOrderType1(session, albumCode, onChanged, toast, previous, photoOrderType, photoOrderSaving) }
                        } else {
                            photoOrderType.value = 2
                            scope.launch { setPhotoOrderType2(session, albumCode, onChanged, toast, previous, photoOrderType, photoOrderSaving) }
                        }
                    }
                }
                // The three switches save through their own functions, which receive the new and
                // the previous value and the state they act on.
                SettingsSwitchRow("允许下载", "成员可下载原图", downloadSet, canManage) { checked, previous ->
                    scope.launch { saveDownloadSet(session, albumCode, checked, onChanged, previous, toast, downloadSet) }
                }
                SettingsSwitchRow("允许成员分享", "非管理员也可分享${albumWord}", shareSet, canManage) { checked, previous ->
                    scope.launch { saveShareSet(session, albumCode, checked, onChanged, previous, toast, shareSet) }
                }
                SettingsSwitchRow("显示文件名", "浏览时显示照片文件名", filenameMode, canManage) { checked, previous ->
                    scope.launch { saveFilenameMode(session, albumCode, checked, onChanged, previous, toast, filenameMode) }
                }
            }
            if (canManage) {
                SettingsSection("管理") {
                    SettingsEntryRow(title = if (isCollection) "相册排序" else "置顶管理") { showPinManager.value = true }
                    // Moving is for the owner only; an empty father code or "0" is shown as the
                    // home level.
                    if (isOwner) SettingsEntryRow(title = "移动到…", subtitle = if (info.fatherCode.isEmpty() || info.fatherCode == "0") "首页" else null) { showMovePicker.value = true }
                    SettingsEntryRow(title = "分享管理", subtitle = "${info.shareNum} 个链接") { showShareLinks.value = true }
                    if (!isCollection) SettingsEntryRow(title = "上传申请") { showUploadRequests.value = true }
                }
            }
            if (isMember) {
                SettingsSection("其他") {
                    // The server call comes first; only on success does the local flag flip and
                    // the toast appear, so a failure leaves the button as it was.
                    SettingsActionRow("订阅更新", "有新内容时通知我", if (subscribed.value) "已订阅" else "订阅", showExtraAction = true, extraActionPrimary = !subscribed.value, enabled = !isWorking.value) {
                        work("操作失败") {
                            if (subscribed.value) CloudAlbumService.unsubscribeAlbum(session.token, albumCode) else CloudAlbumService.subscribeAlbum(session.token, albumCode)
                            subscribed.value = !subscribed.value
                            toast.show(if (subscribed.value) "已订阅" else "已取消订阅")
                        }
                    }
                    // The owner sees delete, other members leave; the tap only opens the
                    // confirmation dialog.
                    SettingsActionRow(if (isOwner) "删除$albumWord" else "退出$albumWord", if (isOwner) "删除后所有内容将无法恢复" else "退出后将不再看到该$albumWord", if (isOwner) "删除" else "退出", showExtraAction = true, enabled = !isWorking.value) {
                        confirmExit.value = true
                    }
                }
            }
        }
        // The toast is drawn last inside the overlay, so it sits above the rows.
        Box(modifier = Modifier.align(Alignment.BottomCenter)) { CloudAlbumToast(toast.message) }
    }

    // Only one text editor can be open, chosen by the editing key; cancel and save both set it
    // back to null.
    when (editing.value) {
        "name" -> TextEditDialog("修改名称", name.value, true, { editing.value = null }) { text ->
            work("修改失败") {
                // The name change also refreshes the album list through saved, and the notice
                // change below only notifies the caller.
                renameAlbum(session, albumCode, text, name)
                saved("名称已修改")
            }
        }
        "notice" -> TextEditDialog("编辑公告", notice.value, false, { editing.value = null }) { text ->
            work("保存失败") {
                saveAlbumNotice(session, albumCode, text, notice)
                onChanged()
                toast.show("公告已保存")
            }
        }
    }
    // The picker closes before the save starts, so it cannot be tapped twice; the chosen item's
    // md5 becomes the new cover.
    if (showCoverPicker.value) {
        BottomSheetContainer(onDismiss = { showCoverPicker.value = false }) {
            Column(modifier = Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(bottom = CloudAlbumSpacing.lg)) {
                Text("选择封面", modifier = Modifier.align(Alignment.CenterHorizontally).padding(CloudAlbumSpacing.md), color = CloudAlbumColor.textPrimary, style = CloudAlbumFont.heading)
                if (coverCandidates.value.isEmpty()) EmptyStateView("暂无可用照片")
                ThumbnailGrid(
                    items = coverCandidates.value.map { ThumbnailGridItem(it.id, it.thumbnailUrl, ThumbnailGridItem.MediaType.Image, it.resourceMd5) },
                    layout = ThumbnailGridLayout.THREE,
                    cornerStyle = ThumbnailGridCornerStyle.Rounded(),
                    favoriteBadgeRes = null,
                    allowsSelection = false,
                    onTapItem = { tapped ->
                        val item = coverCandidates.value.first { it.id == tapped.id }
                        showCoverPicker.value = false
                        work("设置封面失败") {
                            setAlbumCover(session, albumCode, item, coverImgMd5)
                            saved("封面已更新")
                        }
                    },
                )
            }
        }
    }
    // The move picker gets the current parent code; after a successful move the toast names the
    // target.
    if (showMovePicker.value) {
        AlbumMovePickerSheet(session, albumCode, info.fatherCode, onMove = { target ->
            work("移动失败") {
                moveAlbum(session, albumCode, target)
                saved("已移动到${target.name}")
            }
        }) { showMovePicker.value = false }
    }
    if (showShareLinks.value) {
        AlbumShareLinksSheet(session, albumCode, name.value, info.albumType, coverUrl.orEmpty(), onCountChange = {}, onMutated = onChanged) { showShareLinks.value = false }
    }
    // Closing the upload request sheet always calls onChanged, whether or not a request was
    // handled.
    if (showUploadRequests.value) {
        UploadPermissionRequestsSheet(session, albumCode) {
            showUploadRequests.value = false
            onChanged()
        }
    }
    if (confirmExit.value) {
        AlbumConfirmDialog(
            if (isOwner) "删除$albumWord" else "退出$albumWord",
            if (isOwner) "删除后${albumWord}中的所有内容将无法恢复，确定删除？" else "确定退出该$albumWord？",
            if (isOwner) "删除" else "退出",
            onDismiss = { confirmExit.value = false },
        ) {
            // After a successful delete or leave, the album list is refreshed and the screen pops
            // back; on failure the toast shows the matching message and the screen stays.
            work(if (isOwner) "删除失败" else "退出失败") {
                if (isOwner) CloudAlbumService.removeAlbum(session.token, albumCode) else CloudAlbumService.leaveAlbum(session.token, albumCode)
                AppEvents.post(AppEvents.Event.AlbumListNeedsRefresh)
                // Back to the list the album was opened from, on the main thread as navigation needs.
                withContext(Dispatchers.Main) { navController.popBackStack() }
            }
        }
    }
}

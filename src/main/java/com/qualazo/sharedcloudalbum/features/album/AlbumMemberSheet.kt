/*
 * Shows an album's members in a bottom sheet and, for managers, a second tab of pending join
 * requests to approve or reject. When the sheet opens it loads members once per album code, sorted
 * owner-first, plus pending requests unless the caller already supplied them. Editing a member
 * works through shared state: `activeMember` opens a dialog, and `memberEditor` chooses between
 * the role and remark editor and the removal confirmation. Successful changes update the local
 * lists in place and post list and notice refresh events. At most one join request is reviewed at
 * a time, `updatingUserID` marks the member being saved, and every failure is reported through a
 * single `errorText` alert.
 */
package com.qualazo.sharedcloudalbum.features.album

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import com.qualazo.sharedcloudalbum.components.EmptyStateView
import com.qualazo.sharedcloudalbum.core.AlbumRole
import com.qualazo.sharedcloudalbum.core.ApiJoinRequest
import com.qualazo.sharedcloudalbum.core.ApiMember
import com.qualazo.sharedcloudalbum.core.AppEvents
import com.qualazo.sharedcloudalbum.core.CloudAlbumService
import com.qualazo.sharedcloudalbum.core.SessionStore
import com.qualazo.sharedcloudalbum.core.apiMessage
import com.qualazo.sharedcloudalbum.designsystem.CloudAlbumColor
import com.qualazo.sharedcloudalbum.designsystem.CloudAlbumFont
import com.qualazo.sharedcloudalbum.designsystem.CloudAlbumRadius
import com.qualazo.sharedcloudalbum.designsystem.CloudAlbumSpacing
import com.qualazo.sharedcloudalbum.designsystem.LoadingStateView
import com.qualazo.sharedcloudalbum.designsystem.plainClickable
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Each `ifEmpty` falls through to the next source, ending at an id label. For example, a member
 * with an empty remark, alias and user name and `userId` 7 gets "用户7". The label is therefore
 * never empty.
 */
internal fun memberDisplayLabel(member: ApiMember): String =
    member.managerRemark.ifEmpty { member.userAliasName }.ifEmpty { member.userName }.ifEmpty { "用户${member.userId}" }

/**
 * Relies on the label always being non-empty, so this returns one character.
 */
internal fun memberInitial(member: ApiMember): String = memberDisplayLabel(member).take(1)

/**
 * Same id fallback as members when the applicant has no name.
 */
internal fun ApiJoinRequest.requestDisplayName(): String = applicantName.ifEmpty { "用户$applicantUserId" }

// The owner first, then managers, uploaders and viewers; the sort is stable within a role.
internal fun membersOwnerFirst(members: List<ApiMember>, ownerUserID: Int): List<ApiMember> =
    members.sortedBy { if (it.userId == ownerUserID || it.role == "owner") 0 else if (AlbumRole.canManage(it.role)) 1 else if (AlbumRole.canUpload(it.role)) 2 else 3 }

// Album cards and notice badges change with members, as after an upload-permission decision.
private fun postMemberChange() {
    AppEvents.post(AppEvents.Event.AlbumListNeedsRefresh)
    AppEvents.post(AppEvents.Event.NoticeUnreadChanged(null))
}

/**
 * Approves or rejects one request using the given status string. On success, the request is
 * dropped from the local pending list instead of refetching it. An approval also reloads the
 * member list, since a new member now exists.
 */
internal fun reviewRequest(
    scope: CoroutineScope,
    reviewingRequestID: MutableState<Int?>,
    session: SessionStore,
    albumCode: String,
    pendingRequests: MutableState<List<ApiJoinRequest>>,
    ownerUserID: Int,
    members: MutableState<List<ApiMember>>,
    errorText: MutableState<String?>,
    request: ApiJoinRequest,
    status: String,
) {
    // Any review already in flight blocks another, even on a different request, so the tap is
    // ignored rather than queued.
    if (reviewingRequestID.value != null) return
    // Set before launching, so a second tap in the same frame already sees the guard.
    reviewingRequestID.value = request.id
    scope.launch {
        try {
            CloudAlbumService.approveJoin(session.token, request.id, status)
            pendingRequests.value = pendingRequests.value.filterNot { it.id == request.id }
            // An approved applicant is now a member, so the member list is read again.
            if (status == "approved") members.value = membersOwnerFirst(CloudAlbumService.memberList(session.token, albumCode), ownerUserID)
            postMemberChange()
        } catch (e: Exception) {
            errorText.value = e.apiMessage("处理失败")
        } finally {
            // Cleared on both success and failure, so the review buttons become usable again.
            reviewingRequestID.value = null
        }
    }
}

@Composable
internal fun ReviewButton(text: String, destructive: Boolean, loading: Boolean, enabled: Boolean, modifier: Modifier = Modifier, onClick: () -> Unit) =
    PermissionActionButton(text, destructive, loading, enabled, modifier, onClick)

@Composable
internal fun RoleLabel(role: String) {
    // Roles that can manage are highlighted in the primary color, and all others get the neutral
    // background.
    Text(
        AlbumRole.label(role),
        modifier = Modifier.clip(RoundedCornerShape(CloudAlbumRadius.compact)).background(if (AlbumRole.canManage(role)) CloudAlbumColor.primary else CloudAlbumColor.gray100)
            .padding(horizontal = CloudAlbumSpacing.sm, vertical = CloudAlbumSpacing.xxs),
        color = CloudAlbumColor.textPrimary,
        style = CloudAlbumFont.caption,
    )
}

@Composable
private fun MemberTabButton(text: String, count: Int, selected: Boolean, modifier: Modifier, enabled: Boolean, onClick: () -> Unit) {
    Box(
        modifier = modifier.height(36.dp).clip(RoundedCornerShape(CloudAlbumRadius.control))
            .background(if (selected) CloudAlbumColor.primary else CloudAlbumColor.gray100).plainClickable(enabled, onClick),
        contentAlignment = Alignment.Center,
    ) {
        // Shows the tab name followed by its item count, for example "申请 3".
        Text("$text $count", color = CloudAlbumColor.textPrimary, style = CloudAlbumFont.bodyStrong)
    }
}

/**
 * `ownerUserID` drives the owner-first sort. `canManage` enables the requests tab and member
 * editing. `currentRole` decides whether the admin role may be granted. `pendingRequestCount` only
 * chooses the starting tab.
 */
@Composable
fun AlbumMemberSheet(
    session: SessionStore,
    albumCode: String,
    albumType: Int,
    ownerUserID: Int,
    canManage: Boolean,
    currentRole: String,
    initialRequests: List<ApiJoinRequest>?,
    pendingRequestCount: Int,
    onDismiss: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    val members = remember { mutableStateOf<List<ApiMember>>(emptyList()) }
    // Seeded from the caller's list, so the requests tab count is correct before the load
    // finishes.
    val pendingRequests = remember { mutableStateOf(initialRequests.orEmpty()) }
    val isLoading = remember { mutableStateOf(true) }
    val errorText = remember { mutableStateOf<String?>(null) }
    // Holds the user id of the member whose save or removal is running, or null when idle.
    val updatingUserID = remember { mutableStateOf<Int?>(null) }
    val reviewingRequestID = remember { mutableStateOf<Int?>(null) }
    val showSelfEditNotice = remember { mutableStateOf(false) }
    val activeMember = remember { mutableStateOf<ApiMember?>(null) }
    // "" is the role and remark editor; "remove" asks to confirm the removal.
    val memberEditor = remember { mutableStateOf("") }
    // `selectedRole` and `memberRemark` hold the editor's unsaved values. The member row fills
    // them in when it opens the editor.
    val selectedRole = remember { mutableStateOf("") }
    val memberRemark = remember { mutableStateOf("") }
    // Managers with pending requests land on the requests tab first. Everyone else, including
    // every non-manager, starts and stays on the members tab.
    var tab by remember { mutableIntStateOf(if (canManage && pendingRequestCount > 0) 1 else 0) }
    val albumWord = if (albumType == 1) "相册集" else "相册"

    // If the caller already passed requests, no fetch is made for them. Otherwise the server list
    // is fetched and filtered to "pending". A member-list failure skips the request fetch, and
    // loading ends in either case.
    LaunchedEffect(albumCode) {
        try {
            members.value = membersOwnerFirst(CloudAlbumService.memberList(session.token, albumCode), ownerUserID)
            if (canManage) pendingRequests.value = initialRequests ?: CloudAlbumService.joinRequestList(session.token, albumCode).filter { it.status == "pending" }
        } catch (e: Exception) {
            errorText.value = e.apiMessage("网络异常，请重试")
        } finally {
            isLoading.value = false
        }
    }

    // Closes the dialog immediately and only calls the server for fields that changed: role first,
    // then remark. The local row is patched only after both calls return, so a failure leaves the
    // row as it was.
    fun save(member: ApiMember, role: String, remark: String) {
        activeMember.value = null
        scope.launch {
            updatingUserID.value = member.userId
            try {
                if (role != member.role) CloudAlbumService.updateMemberRole(session.token, albumCode, member.userId, role)
                if (remark != member.managerRemark) CloudAlbumService.updateMemberRemark(session.token, albumCode, member.userId, remark)
                // Copies just the edited member and leaves the list's order unchanged.
                members.value = members.value.map { if (it.userId == member.userId) it.copy(role = role, managerRemark = remark) else it }
                postMemberChange()
            } catch (e: Exception) {
                errorText.value = e.apiMessage("保存失败")
            } finally {
                updatingUserID.value = null
            }
        }
    }

    BottomSheetContainer(onDismiss = onDismiss) {
        // The sheet takes 72% of the available height.
        Column(modifier = Modifier.fillMaxWidth().fillMaxHeight(0.72f)) {
            Row(modifier = Modifier.fillMaxWidth().height(52.dp).padding(horizontal = CloudAlbumSpacing.md), verticalAlignment = Alignment.CenterVertically) {
                Spacer(Modifier.weight(1f))
                Text("${albumWord}成员", color = CloudAlbumColor.textPrimary, style = CloudAlbumFont.heading)
                Spacer(Modifier.weight(1f))
                Text("完成", modifier = Modifier.plainClickable { onDismiss() }, color = CloudAlbumColor.textPrimary, style = CloudAlbumFont.bodyStrong)
            }
            if (canManage) {
                Row(modifier = Modifier.padding(horizontal = CloudAlbumSpacing.lg), horizontalArrangement = Arrangement.spacedBy(CloudAlbumSpacing.sm)) {
                    MemberTabButton("成员", members.value.size, tab == 0, Modifier.weight(1f), true) { tab = 0 }
                    MemberTabButton("申请", pendingRequests.value.size, tab == 1, Modifier.weight(1f), true) { tab = 1 }
                }
            }
            when {
                // The spinner shows only while nothing is loaded. Once members are present, they
                // stay visible.
                isLoading.value && members.value.isEmpty() -> LoadingStateView()
                tab == 1 && pendingRequests.value.isEmpty() -> EmptyStateView("暂无加入申请")
                else -> LazyColumn(
                    modifier = Modifier.fillMaxWidth().background(CloudAlbumColor.background),
                    contentPadding = PaddingValues(CloudAlbumSpacing.lg),
                    verticalArrangement = Arrangement.spacedBy(CloudAlbumSpacing.sm),
                ) {
                    if (tab == 1) {
                        memberRequestItem(pendingRequests, scope, session, ownerUserID, albumCode, reviewingRequestID, members, errorText)
                    } else {
                        // Rows are addressed by index into the current member list.
                        items(members.value.size) {
                            // `AlbumMemberSheetItem` returns a composable that is invoked here
                            // with the item scope and the row index. It shares the editor state
                            // holders so that a tap on a row can open the dialogs below.
                            AlbumMemberSheetItem(canManage, session, members, updatingUserID, showSelfEditNotice, activeMember, memberEditor, selectedRole, memberRemark)(this, it)
                        }
                    }
                }
            }
        }
    }

    // Read once into a local so the dialog callbacks keep the member that opened them, even after
    // `activeMember` is cleared.
    val member = activeMember.value
    if (member != null && memberEditor.value == "remove") {
        AlertDialog(
            onDismissRequest = { activeMember.value = null },
            confirmButton = {
                TextButton(onClick = {
                    activeMember.value = null
                    scope.launch {
                        // Refresh events are posted only when the member is gone from the local
                        // list afterwards, which is how a successful removal is detected here.
                        removeAlbumMember(member, session, albumCode, updatingUserID, members, errorText)
                        if (members.value.none { it.userId == member.userId }) postMemberChange()
                    }
                }) { Text("移出", color = CloudAlbumColor.danger) }
            },
            dismissButton = { TextButton(onClick = { activeMember.value = null }) { Text("取消") } },
            title = { Text("移出成员") },
            text = { Text("确定将「${memberDisplayLabel(member)}」移出${albumWord}？") },
        )
    } else if (member != null) {
        // Only the owner may grant the admin role or edit an admin's role.
        val canEditRole = currentRole == "owner" || member.role != "admin"
        // Saving passes the trimmed remark. An unchanged role or remark costs no server call.
        AlertDialog(
            onDismissRequest = { activeMember.value = null },
            confirmButton = { TextButton(onClick = { save(member, selectedRole.value, memberRemark.value.trim()) }) { Text("保存") } },
            dismissButton = {
                Row {
                    // Keeps `activeMember` and switches the mode, so the same member's removal
                    // confirmation replaces the editor.
                    TextButton(onClick = { memberEditor.value = "remove" }) { Text("移出", color = CloudAlbumColor.danger) }
                    TextButton(onClick = { activeMember.value = null }) { Text("取消") }
                }
            },
            title = { Text(memberDisplayLabel(member)) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(CloudAlbumSpacing.xs)) {
                    // When role editing is not allowed, the role options are hidden and only the
                    // remark can change. Non-owners are never offered the admin role.
                    if (canEditRole) AlbumRole.assignable.filter { it != "admin" || currentRole == "owner" }.forEach { role ->
                        Row(modifier = Modifier.fillMaxWidth().plainClickable { selectedRole.value = role }, verticalAlignment = Alignment.CenterVertically) {
                            RadioButton(selected = selectedRole.value == role, onClick = { selectedRole.value = role })
                            Column {
                                Text(AlbumRole.label(role), color = CloudAlbumColor.textPrimary, style = CloudAlbumFont.bodyStrong)
                                Text(AlbumRole.permission(role), color = CloudAlbumColor.textSecondary, style = CloudAlbumFont.caption)
                            }
                        }
                    }
                    OutlinedTextField(value = memberRemark.value, onValueChange = { memberRemark.value = it }, label = { Text("备注") }, singleLine = true)
                }
            },
        )
    }
    // Set by a member row, and closed with its own button.
    if (showSelfEditNotice.value) {
        AlertDialog(
            onDismissRequest = { showSelfEditNotice.value = false },
            confirmButton = { TextButton(onClick = { showSelfEditNotice.value = false }) { Text("确定") } },
            title = { Text("提示") },
            text = { Text("不能修改自己的成员信息") },
        )
    }
    // One dialog serves load, review, save and removal failures. A newer error replaces whatever
    // message is pending.
    if (errorText.value != null) {
        AlertDialog(
            onDismissRequest = { errorText.value = null },
            confirmButton = { TextButton(onClick = { errorText.value = null }) { Text("确定") } },
            title = { Text("提示") },
            text = { Text(errorText.value ?: "") },
        )
    }
}

/*
 * Edits the signed-in profile: avatar, nickname, phone and WeChat binding, and sign-out. Clicks on
 * rows only set remembered state (nameDraft, confirm, showBindPhone). The sheets and dialogs drawn
 * after the main Box appear while that state is non-null or true, and closing them resets it.
 * Every destructive step goes through one BindConfirm prompt, whose action runs only after the
 * confirm button clears it. Work runs in coroutines from rememberCoroutineScope, and the helpers
 * receive bindError. Any non-empty text placed there shows the failure dialog until it is
 * acknowledged.
 */
package com.qualazo.sharedcloudalbum.features.profile

import android.graphics.Bitmap
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowLeft
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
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
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import com.qualazo.sharedcloudalbum.components.UserProfileInfoRow
import com.qualazo.sharedcloudalbum.core.CloudAlbumService
import com.qualazo.sharedcloudalbum.core.SessionStore
import com.qualazo.sharedcloudalbum.core.UploadManager
import com.qualazo.sharedcloudalbum.core.apiMessage
import com.qualazo.sharedcloudalbum.designsystem.CloudAlbumAvatar
import com.qualazo.sharedcloudalbum.designsystem.CloudAlbumColor
import com.qualazo.sharedcloudalbum.designsystem.CloudAlbumFont
import com.qualazo.sharedcloudalbum.designsystem.CloudAlbumRadius
import com.qualazo.sharedcloudalbum.designsystem.CloudAlbumScreen
import com.qualazo.sharedcloudalbum.designsystem.CloudAlbumSpacing
import com.qualazo.sharedcloudalbum.designsystem.plainClickable
import com.qualazo.sharedcloudalbum.features.album.BottomSheetContainer
import kotlinx.coroutines.delay
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
fun ProfileEditorScreen(navController: NavHostController, session: SessionStore) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Holds the avatar picked on this screen for preview. While it is null, the row shows the
    // session's head image instead.
    val avatarBitmap = remember { mutableStateOf<Bitmap?>(null) }
    // Passed to saveProfileName. While it is true, the nickname save button is disabled.
    val isSaving = remember { mutableStateOf(false) }
    // An empty string means no error. Any other value opens the 操作失败 dialog, and dismissing it
    // writes the empty string back.
    val bindError = remember { mutableStateOf("") }
    // Null means the nickname sheet is closed. A non-null value is both the open flag and the text
    // being edited.
    var nameDraft by remember { mutableStateOf<String?>(null) }
    // Only one prompt can be pending. Assigning a new BindConfirm replaces whatever was shown.
    var confirm by remember { mutableStateOf<BindConfirm?>(null) }
    var showBindPhone by remember { mutableStateOf(false) }
    // The picker hands back null when the user cancels, so only a chosen uri starts pickAvatar. It
    // runs in this screen's scope and is cancelled if the screen leaves composition.
    val pickLauncher = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        if (uri != null) scope.launch { pickAvatar(session, context, uri, avatarBitmap, bindError) }
    }

    Box(Modifier.fillMaxSize().background(CloudAlbumColor.settingsBackground).statusBarsPadding()) {
        CloudAlbumScreen(
            title = "个人资料",
            backgroundColor = CloudAlbumColor.settingsBackground,
            leading = {
                Icon(
                    Icons.AutoMirrored.Filled.KeyboardArrowLeft,
                    contentDescription = "返回",
                    modifier = Modifier.size(24.dp).plainClickable { navController.popBackStack() },
                    tint = CloudAlbumColor.textPrimary,
                )
            },
        ) {
            EditorSection("基本信息") {
                // ImageOnly limits the system picker to images, leaving videos out.
                EditorRow("头像", { pickLauncher.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)) }) {
                    val bitmap = avatarBitmap.value
                    if (bitmap != null) {
                        Image(bitmap.asImageBitmap(), "头像", Modifier.size(44.dp).clip(CircleShape), contentScale = ContentScale.Crop)
                    } else {
                        CloudAlbumAvatar(session.headImg, 44.dp, session.displayName.take(1))
                    }
                }
                // Opening the sheet seeds the draft with the current name, so the field starts
                // filled rather than empty.
                EditorValueRow(UserProfileInfoRow("昵称", session.displayName)) { nameDraft = session.displayName }
                // A null click handler makes the row inert and hides its chevron, so the user ID
                // is read-only.
                EditorValueRow(UserProfileInfoRow("用户 ID", session.userID), null)
            }
            EditorSection("账号绑定") {
                // hasPhone is read at click time. An unbound account opens the bind sheet, while a
                // bound one is asked to confirm unbinding.
                EditorValueRow(UserProfileInfoRow("手机号", if (session.hasPhone) session.displayPhone else "未绑定")) {
                    if (!session.hasPhone) {
                        showBindPhone = true
                    } else {
                        confirm = BindConfirm("解绑手机号", "解绑后将无法使用该手机号登录，确定解绑吗？", "解绑", true) {
                            scope.launch { unbindPhoneAndSignIn(session, bindError) }
                        }
                    }
                }
                EditorValueRow(UserProfileInfoRow("微信", if (session.hasWechat) "已绑定" else "未绑定")) {
                    if (!session.hasWechat) {
                        // Binding WeChat starts straight away, but unbinding still needs the
                        // confirm prompt.
                        scope.launch { startWechatBind(context, session, bindError) }
                    } else {
                        confirm = BindConfirm("解绑微信", "解绑后将无法使用微信登录，确定解绑吗？", "解绑", true) {
                            scope.launch { unbindWechatAndSignIn(session, bindError) }
                        }
                    }
                }
            }
            Box(
                Modifier.fillMaxWidth().height(50.dp).clip(RoundedCornerShape(CloudAlbumRadius.card)).background(CloudAlbumColor.surface)
                    .plainClickable {
                        // Sign-out order: the logout call gets the current token first, then the
                        // local session is signed out and uploads cancelled. Navigation comes
                        // last, because popping this screen cancels the coroutines of
                        // rememberCoroutineScope.
                        confirm = BindConfirm("退出登录", "确定退出当前账号吗？", "退出", true) {
                            scope.launch {
                                logoutQuietly(session.token)
                                session.signOut()
                                UploadManager.cancelAll()
                                // The navigation back is switched onto the main dispatcher.
                                withContext(Dispatchers.Main) { navController.popBackStack() }
                            }
                        }
                    },
                contentAlignment = Alignment.Center,
            ) {
                Text("退出登录", style = CloudAlbumFont.settingsLabel, color = CloudAlbumColor.danger)
            }
        }
    }

    // Copying the delegated var into a local val lets the null check smart-cast it for the sheet
    // below.
    val draft = nameDraft
    if (draft != null) {
        // Dismissing the sheet clears nameDraft, which drops any unsaved edit.
        BottomSheetContainer({ nameDraft = null }) {
            Column(
                Modifier.fillMaxWidth().padding(CloudAlbumSpacing.md).padding(bottom = CloudAlbumSpacing.xl),
                verticalArrangement = Arrangement.spacedBy(CloudAlbumSpacing.sm),
            ) {
                Text("修改昵称", style = CloudAlbumFont.title4, color = CloudAlbumColor.textPrimary)
                // Each keystroke writes nameDraft, and the sheet recomposes with the new draft.
                EditorInput(draft, "请输入昵称", KeyboardType.Text) { nameDraft = it }
                // A blank name is not saved: the server would skip it while the screen showed it.
                SheetButton("保存", draft.isNotBlank() && !isSaving.value) {
                    // The sheet closes before the save starts. The captured draft is trimmed, so "
                    // Ann " is saved as "Ann".
                    nameDraft = null
                    scope.launch { saveProfileName(session, draft.trim(), isSaving, bindError) }
                }
            }
        }
    }
    // The confirm button clears the prompt before running its action. The dialog therefore closes
    // at once, and the action only launches coroutines, so it returns immediately.
    confirm?.let { prompt ->
        AlertDialog(
            onDismissRequest = { confirm = null },
            title = { Text(prompt.title) },
            text = { Text(prompt.message) },
            confirmButton = {
                TextButton({
                    confirm = null
                    prompt.action()
                }) { Text(prompt.confirmLabel, color = if (prompt.isDestructive) CloudAlbumColor.danger else CloudAlbumColor.interactive) }
            },
            dismissButton = { TextButton({ confirm = null }) { Text("取消") } },
        )
    }
    // Reading bindError.value here recomposes this part whenever a helper sets or clears the
    // message.
    if (bindError.value.isNotEmpty()) {
        AlertDialog(
            onDismissRequest = { bindError.value = "" },
            title = { Text("操作失败") },
            text = { Text(bindError.value) },
            confirmButton = { TextButton({ bindError.value = "" }) { Text("知道了") } },
        )
    }
    // The bind sheet's state is remembered inside it. Closing it drops that state, so reopening
    // starts with empty fields and no countdown.
    if (showBindPhone) {
        BindPhoneSheet(session) { showBindPhone = false }
    }
}

/**
 * A bottom sheet for binding a phone number. Digits-only inputs feed a send-code link with a
 * resend countdown. A bind button passes submitBindPhone a callback that calls the bind endpoint
 * and signs the returned user in. That callback returns null on success or the error text on
 * failure.
 */
@Composable
private fun BindPhoneSheet(session: SessionStore, onDismiss: () -> Unit) {
    val scope = rememberCoroutineScope()
    val phone = remember { mutableStateOf("") }
    val code = remember { mutableStateOf("") }
    val errorText = remember { mutableStateOf<String?>(null) }
    val countdown = remember { mutableIntStateOf(0) }
    val isSending = remember { mutableStateOf(false) }
    val isSubmitting = remember { mutableStateOf(false) }
    // The effect is keyed on the countdown value. Each decrement restarts it, so a countdown set
    // to 60 ticks once a second down to 0 and then stops.
    LaunchedEffect(countdown.intValue) {
        if (countdown.intValue > 0) {
            delay(1000)
            countdown.intValue -= 1
        }
    }
    BottomSheetContainer(onDismiss) {
        Column(
            Modifier.fillMaxWidth().padding(CloudAlbumSpacing.md).padding(bottom = CloudAlbumSpacing.xl),
            verticalArrangement = Arrangement.spacedBy(CloudAlbumSpacing.sm),
        ) {
            Text("绑定手机号", style = CloudAlbumFont.title4, color = CloudAlbumColor.textPrimary)
            // Only digits are kept, capped at 11, so "138-0000 00012" becomes "13800000001".
            EditorInput(phone.value, "请输入手机号", KeyboardType.Phone) { phone.value = it.filter(Char::isDigit).take(11) }
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(CloudAlbumSpacing.sm)) {
                Box(Modifier.weight(1f)) {
                    // The verification code keeps at most 6 digits.
                    EditorInput(code.value, "请输入验证码", KeyboardType.Number) { code.value = it.filter(Char::isDigit).take(6) }
                }
                // A code can be sent only for a full 11-digit number, with no countdown running
                // and no send in flight.
                val canSend = phone.value.length == 11 && countdown.intValue == 0 && !isSending.value
                Text(
                    if (countdown.intValue > 0) "${countdown.intValue}s" else "获取验证码",
                    modifier = Modifier.plainClickable(enabled = canSend) {
                        scope.launch { sendBindPhoneCode(isSending, phone, errorText, countdown) }
                    },
                    style = CloudAlbumFont.bodyStrong,
                    color = if (canSend) CloudAlbumColor.interactive else CloudAlbumColor.textTertiary,
                )
            }
            // Null means there is no message, so the caption is not drawn.
            errorText.value?.let { Text(it, style = CloudAlbumFont.caption, color = CloudAlbumColor.danger) }
            // Binding needs a full phone number and a non-empty code, and is blocked while a
            // submit is running.
            SheetButton("绑定", phone.value.length == 11 && code.value.isNotEmpty() && !isSubmitting.value) {
                scope.launch {
                    submitBindPhone(
                        onBind = { p, c ->
                            try {
                                // On success the user returned by bindPhone replaces the session
                                // through signIn, and null tells submitBindPhone there was no
                                // error.
                                session.signIn(CloudAlbumService.bindPhone(session.token, p, c))
                                null
                            } catch (error: Exception) {
                                // Any exception becomes a message through apiMessage, with the
                                // given fallback text.
                                apiMessage(error, "绑定手机号失败")
                            }
                        },
                        onDismiss = onDismiss,
                        isSubmitting = isSubmitting,
                        phone = phone,
                        code = code,
                        errorText = errorText,
                    )
                }
            }
        }
    }
}

/**
 * A full-width action button. When it is disabled it turns gray and its click is ignored.
 */
@Composable
private fun SheetButton(title: String, enabled: Boolean, onClick: () -> Unit) {
    Box(
        Modifier.fillMaxWidth().height(48.dp).clip(RoundedCornerShape(CloudAlbumRadius.control))
            .background(if (enabled) CloudAlbumColor.primary else CloudAlbumColor.gray200)
            .plainClickable(enabled = enabled, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Text(title, style = CloudAlbumFont.bodyStrong, color = CloudAlbumColor.textPrimary)
    }
}

/**
 * A caption label above a rounded surface card. The section's rows stack inside the card.
 */
@Composable
private fun EditorSection(label: String, content: @Composable ColumnScope.() -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(CloudAlbumSpacing.xs)) {
        Text(label, style = CloudAlbumFont.caption13, color = CloudAlbumColor.settingsSectionLabel)
        Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(CloudAlbumRadius.card)).background(CloudAlbumColor.surface), content = content)
    }
}

/**
 * A 56dp settings row. A null onClick both disables the click and omits the trailing chevron.
 */
@Composable
private fun EditorRow(title: String, onClick: (() -> Unit)?, trailing: @Composable () -> Unit) {
    Row(
        Modifier.fillMaxWidth().height(56.dp).plainClickable(enabled = onClick != null) { onClick?.invoke() }
            .padding(horizontal = CloudAlbumSpacing.md),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(CloudAlbumSpacing.xs),
    ) {
        Text(title, style = CloudAlbumFont.settingsLabel, color = CloudAlbumColor.textPrimary)
        // The weighted spacer pushes the trailing content and chevron to the end of the row.
        Spacer(Modifier.weight(1f))
        trailing()
        if (onClick != null) {
            Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, null, Modifier.size(18.dp), tint = CloudAlbumColor.textTertiary)
        }
    }
}

/**
 * A row showing a UserProfileInfoRow's value as trailing text.
 */
@Composable
private fun EditorValueRow(row: UserProfileInfoRow, onClick: (() -> Unit)?) {
    EditorRow(row.title, onClick) {
        Text(row.value, style = CloudAlbumFont.body, color = CloudAlbumColor.settingsValue)
    }
}

/**
 * A single-line filled field. The placeholder is drawn only while the value is empty, and inner()
 * draws the text and cursor over it.
 */
@Composable
private fun EditorInput(value: String, placeholder: String, keyboardType: KeyboardType, onChange: (String) -> Unit) {
    BasicTextField(
        value = value,
        onValueChange = onChange,
        singleLine = true,
        textStyle = CloudAlbumFont.body.merge(TextStyle(color = CloudAlbumColor.textPrimary)),
        keyboardOptions = KeyboardOptions(keyboardType = keyboardType),
        modifier = Modifier.fillMaxWidth().height(48.dp).clip(RoundedCornerShape(CloudAlbumRadius.control))
            .background(CloudAlbumColor.gray100),
        decorationBox = { inner ->
            Box(Modifier.padding(horizontal = CloudAlbumSpacing.sm), contentAlignment = Alignment.CenterStart) {
                if (value.isEmpty()) Text(placeholder, style = CloudAlbumFont.body, color = CloudAlbumColor.textHint)
                inner()
            }
        },
    )
}

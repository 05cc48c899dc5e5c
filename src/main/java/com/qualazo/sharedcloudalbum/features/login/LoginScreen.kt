/*
 * Runs sign-in as a full-screen layer with three steps: WeChat authorization, phone entry and code
 * entry. Every button goes through the local perform function, which first checks the agreement
 * box. If the box is not ticked, the action is parked in pendingAction and the agreement dialog
 * appears; confirming ticks the box and replays the same action. Once agreed, perform blocks
 * double taps with isBusy and runs the WeChat or network call in the composition's scope. On a
 * successful login it hands the result to SessionStore.signIn and closes the layer. A one-second
 * ticking effect drives the resend countdown on the code step.
 */
package com.qualazo.sharedcloudalbum.features.login

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.unit.dp
import com.qualazo.sharedcloudalbum.R
import com.qualazo.sharedcloudalbum.core.CloudAlbumService
import com.qualazo.sharedcloudalbum.core.SessionStore
import com.qualazo.sharedcloudalbum.core.WeChatAuthException
import com.qualazo.sharedcloudalbum.core.WeChatAuthManager
import com.qualazo.sharedcloudalbum.core.apiMessage
import com.qualazo.sharedcloudalbum.designsystem.CloudAlbumFont
import com.qualazo.sharedcloudalbum.designsystem.CloudAlbumRadius
import com.qualazo.sharedcloudalbum.designsystem.CloudAlbumSpacing
import com.qualazo.sharedcloudalbum.designsystem.plainClickable
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** 纯数字手机号按 3-4-4 分组，如 "138 1234 5678" */
internal fun formatPhoneDigits(digits: String): String =
    listOf(digits.take(3), digits.drop(3).take(4), digits.drop(7)).filter { it.isNotEmpty() }.joinToString(" ")

/** 发送验证码；失败时写入 errorText 并返回 false */
internal suspend fun requestCode(phoneDigits: MutableState<String>, errorText: MutableState<String>): Boolean =
    try {
        // On success, any earlier error text is cleared so a stale message does not stay under the
        // form.
        CloudAlbumService.sendCode(phoneDigits.value)
        errorText.value = ""
        true
    } catch (error: Exception) {
        // The failure text comes from apiMessage with this fallback, and false tells the caller
        // not to move on.
        errorText.value = apiMessage(error, "验证码发送失败")
        false
    }

/** 全屏登录层：微信授权 / 手机号 + 验证码；未同意协议时先弹协议，同意后继续原操作 */
@Composable
fun LoginScreen(session: SessionStore, onDismiss: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var step by remember { mutableStateOf(LoginStep.WECHAT) }
    val phoneDigits = remember { mutableStateOf("") }
    var code by remember { mutableStateOf("") }
    val errorText = remember { mutableStateOf("") }
    // Seconds left before a new code may be requested; zero means no countdown is running.
    val countdown = remember { mutableIntStateOf(0) }
    // Set when a running countdown reaches zero, which swaps the countdown caption for the resend
    // link.
    val codeExpired = remember { mutableStateOf(false) }
    var agreed by remember { mutableStateOf(false) }
    // Non-null while the agreement dialog is showing; it holds the action to run once the user
    // agrees.
    var pendingAction by remember { mutableStateOf<PendingAgreementAction?>(null) }
    // True while one perform call is in flight; it disables the phone and login buttons and makes
    // further perform calls return early.
    var isBusy by remember { mutableStateOf(false) }

    // Keyed on the value itself, so each decrement restarts the effect and schedules the next
    // tick. Starting at 60, it runs 60 times about a second apart and sets codeExpired on reaching
    // 0. At 0 the effect does nothing, which ends the chain.
    LaunchedEffect(countdown.intValue) {
        if (countdown.intValue > 0) {
            delay(1000)
            countdown.intValue -= 1
            if (countdown.intValue == 0) codeExpired.value = true
        }
    }

    // The agreement check comes before the busy check, so an unticked box opens the dialog even
    // while a request is running.
    fun perform(action: PendingAgreementAction) {
        if (!agreed) {
            pendingAction = action
            return
        }
        if (isBusy) return
        isBusy = true
        errorText.value = ""
        // Launched in the remembered scope, so the call is cancelled if the layer leaves
        // composition.
        scope.launch {
            try {
                when (action) {
                    PendingAgreementAction.WECHAT_LOGIN -> {
                        val authCode = WeChatAuthManager.requestAuthCode(context)
                        session.signIn(CloudAlbumService.wechatLoginByCode(authCode))
                        onDismiss()
                    }
                    PendingAgreementAction.GET_CODE -> {
                        requestCodeCountdown(phoneDigits, errorText, countdown, codeExpired)
                        // The step moves to CODE only if a countdown is running after the request,
                        // so a request that leaves it at zero keeps the user on the phone step.
                        if (countdown.intValue > 0) step = LoginStep.CODE
                    }
                    PendingAgreementAction.LOGIN -> {
                        session.signIn(CloudAlbumService.login(phoneDigits.value, code))
                        onDismiss()
                    }
                }
            } catch (error: WeChatAuthException) {
                // WeChat authorization errors show their own message; any other failure goes
                // through apiMessage with a generic login fallback.
                errorText.value = error.message.orEmpty()
            } catch (error: Exception) {
                errorText.value = apiMessage(error, "登录失败")
            } finally {
                // Cleared in finally, so a call that fails or throws still re-enables the buttons.
                isBusy = false
            }
        }
    }

    // Back from the code step returns to phone entry; from the phone or WeChat step it closes the
    // whole layer.
    BackHandler {
        if (step == LoginStep.CODE) step = LoginStep.PHONE else onDismiss()
    }

    // The empty click handler on the full-screen layer gives taps a target here, so they are not
    // left for whatever the layer covers.
    Column(
        Modifier.fillMaxSize().background(Color.White).plainClickable {}.statusBarsPadding().navigationBarsPadding()
            .padding(horizontal = CloudAlbumSpacing.lg),
        verticalArrangement = Arrangement.spacedBy(CloudAlbumSpacing.md),
    ) {
        Icon(
            Icons.Default.Close,
            contentDescription = "关闭",
            modifier = Modifier.padding(top = CloudAlbumSpacing.sm).size(24.dp).plainClickable(onClick = onDismiss),
            tint = LoginColors.title,
        )
        Spacer(Modifier.height(CloudAlbumSpacing.lg))
        Text(
            when (step) {
                LoginStep.WECHAT -> "欢迎使用云相册"
                LoginStep.PHONE -> "手机号登录"
                LoginStep.CODE -> "输入验证码"
            },
            style = CloudAlbumFont.largeTitle,
            color = LoginColors.title,
        )
        // On the code step the subtitle shows the number in 3-4-4 groups; for example, 13812345678
        // becomes 138 1234 5678.
        Text(
            if (step == LoginStep.CODE) "验证码已发送至 ${formatPhoneDigits(phoneDigits.value)}" else "登录后即可创建、查看与共享你的云相册",
            style = CloudAlbumFont.body14,
            color = LoginColors.subtitle,
        )
        Spacer(Modifier.height(CloudAlbumSpacing.md))
        when (step) {
            LoginStep.WECHAT -> {
                LoginButton("微信登录", LoginColors.wechatGreen, true, R.drawable.wechat_button_icon) {
                    perform(PendingAgreementAction.WECHAT_LOGIN)
                }
            }
            LoginStep.PHONE -> {
                LoginInput(phoneDigits.value, "请输入手机号", PhoneNumberVisualTransformation) {
                    // Only digits are kept, capped at 11, so pasted text such as 138-1234-5678x is
                    // stored as 13812345678. The button below enables only at exactly 11 digits.
                    phoneDigits.value = it.filter(Char::isDigit).take(11)
                }
                LoginButton("获取验证码", null, phoneDigits.value.length == 11 && !isBusy) {
                    perform(PendingAgreementAction.GET_CODE)
                }
            }
            LoginStep.CODE -> {
                // Codes are likewise digits only, at most 6; login enables as soon as one digit is
                // present.
                LoginInput(code, "请输入验证码", VisualTransformation.None) { code = it.filter(Char::isDigit).take(6) }
                // The resend link appears only after the countdown has run out. It goes through
                // perform, so it too needs the agreement and passes the busy guard.
                if (!codeExpired.value) {
                    Text("${countdown.intValue}s 后可重新获取", style = CloudAlbumFont.caption13, color = LoginColors.countdownText)
                } else {
                    Text(
                        "重新获取验证码",
                        modifier = Modifier.plainClickable { perform(PendingAgreementAction.GET_CODE) },
                        style = CloudAlbumFont.caption13,
                        color = LoginColors.resendText,
                    )
                }
                LoginButton("登录", null, code.isNotEmpty() && !isBusy) { perform(PendingAgreementAction.LOGIN) }
            }
        }
        if (errorText.value.isNotEmpty()) {
            Text(errorText.value, style = CloudAlbumFont.caption13, color = LoginColors.error)
        }
        Spacer(Modifier.weight(1f))
        // The other sign-in method sits under a divider: phone from WeChat, WeChat from phone.
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(CloudAlbumSpacing.sm)) {
            HorizontalDivider(Modifier.weight(1f), color = LoginColors.divider)
            Text("其他登录方式", style = CloudAlbumFont.caption, color = LoginColors.dividerText)
            HorizontalDivider(Modifier.weight(1f), color = LoginColors.divider)
        }
        // Toggles between WeChat and phone; from the code step it goes back to WeChat. Each switch
        // clears the error.
        Image(
            painterResource(if (step == LoginStep.WECHAT) R.drawable.login_phone else R.drawable.login_wechat),
            contentDescription = if (step == LoginStep.WECHAT) "手机号登录" else "微信登录",
            modifier = Modifier.align(Alignment.CenterHorizontally).size(44.dp).plainClickable {
                errorText.value = ""
                step = if (step == LoginStep.WECHAT) LoginStep.PHONE else LoginStep.WECHAT
            },
        )
        // Tapping anywhere on the row flips the agreement; the circle fills and shows a check
        // while agreed.
        Row(
            Modifier.fillMaxWidth().padding(bottom = CloudAlbumSpacing.lg).plainClickable { agreed = !agreed },
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Center,
        ) {
            Box(
                Modifier.size(16.dp).clip(CircleShape)
                    .background(if (agreed) LoginColors.checkmarkFill else Color.Transparent)
                    .border(1.dp, if (agreed) LoginColors.checkmarkFill else LoginColors.checkmarkStroke, CircleShape),
                contentAlignment = Alignment.Center,
            ) {
                if (agreed) Icon(Icons.Default.Check, contentDescription = null, modifier = Modifier.size(12.dp), tint = Color.White)
            }
            Spacer(Modifier.size(CloudAlbumSpacing.xs))
            Text(agreementText(LoginColors.agreementText, LoginColors.agreementLink), style = CloudAlbumFont.caption)
        }
    }

    // Copied to a local val so the confirm lambda still has the action after pendingAction is set
    // to null on the line before perform.
    val pending = pendingAction
    if (pending != null) {
        AlertDialog(
            onDismissRequest = { pendingAction = null },
            title = { Text("用户协议与隐私政策", color = LoginColors.dialogTitle) },
            text = { Text(agreementText(LoginColors.dialogTitle, LoginColors.dialogLink)) },
            confirmButton = {
                TextButton({
                    // agreed must be set before perform runs, or perform would see the box
                    // unticked and park the action again.
                    agreed = true
                    pendingAction = null
                    perform(pending)
                }) { Text("同意并继续", color = LoginColors.dialogConfirm) }
            },
            dismissButton = { TextButton({ pendingAction = null }) { Text("不同意", color = LoginColors.dialogLink) } },
        )
    }
}

/**
 * Builds the agreement sentence with the two document titles in the link color; the titles are
 * only styled, not clickable. The checkbox row and the dialog both use this text, each with its
 * own colors.
 */
private fun agreementText(textColor: Color, linkColor: Color) = buildAnnotatedString {
    withStyle(SpanStyle(color = textColor)) { append("我已阅读并同意") }
    withStyle(SpanStyle(color = linkColor)) { append("《用户协议》") }
    withStyle(SpanStyle(color = textColor)) { append("和") }
    withStyle(SpanStyle(color = linkColor)) { append("《隐私政策》") }
}

@Composable
private fun LoginInput(value: String, placeholder: String, transformation: VisualTransformation, onChange: (String) -> Unit) {
    // Both inputs use a numeric keyboard and a single line. The placeholder sits under the inner
    // field and shows only while the value is empty.
    BasicTextField(
        value = value,
        onValueChange = onChange,
        singleLine = true,
        textStyle = CloudAlbumFont.title4.merge(TextStyle(color = LoginColors.inputText)),
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
        visualTransformation = transformation,
        modifier = Modifier.fillMaxWidth().height(52.dp).clip(RoundedCornerShape(CloudAlbumRadius.card))
            .background(LoginColors.inputBackground),
        decorationBox = { inner ->
            Box(Modifier.padding(horizontal = CloudAlbumSpacing.md), contentAlignment = Alignment.CenterStart) {
                if (value.isEmpty()) Text(placeholder, style = CloudAlbumFont.body, color = LoginColors.placeholder)
                inner()
            }
        },
    )
}

@Composable
private fun LoginButton(title: String, color: Color?, enabled: Boolean, icon: Int? = null, onClick: () -> Unit) {
    // A null color makes the background follow the enabled state; the WeChat button passes its own
    // color and is always enabled. RoundedCornerShape(50) is 50 percent of the height, which gives
    // a pill shape.
    Row(
        Modifier.fillMaxWidth().height(50.dp).clip(RoundedCornerShape(50))
            .background(color ?: if (enabled) LoginColors.buttonEnabled else LoginColors.buttonDisabled)
            .plainClickable(enabled = enabled, onClick = onClick),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Center,
    ) {
        if (icon != null) {
            Image(painterResource(icon), contentDescription = null, modifier = Modifier.size(24.dp))
            Spacer(Modifier.size(CloudAlbumSpacing.xs))
        }
        Text(title, style = CloudAlbumFont.buttonPrimary, color = Color.White)
    }
}

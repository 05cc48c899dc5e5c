/*
 * The profile tab. When signed out it shows an empty state whose button overlays LoginScreen. When
 * signed in it shows a header that opens settings, a membership card, storage usage with a
 * progress bar, and a desktop-login entry that opens an instruction sheet. The session is
 * refreshed whenever the screen enters composition. Member status chooses the card's colour theme,
 * and every value shown is read from SessionStore as the screen draws.
 */
package com.qualazo.sharedcloudalbum.features.profile

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import com.qualazo.sharedcloudalbum.R
import com.qualazo.sharedcloudalbum.components.EmptyStateView
import com.qualazo.sharedcloudalbum.components.SettingsEntryRow
import com.qualazo.sharedcloudalbum.components.UserProfileInfoRow
import com.qualazo.sharedcloudalbum.components.UserProfileTheme
import com.qualazo.sharedcloudalbum.core.SessionStore
import com.qualazo.sharedcloudalbum.designsystem.CloudAlbumAvatar
import com.qualazo.sharedcloudalbum.designsystem.CloudAlbumColor
import com.qualazo.sharedcloudalbum.designsystem.CloudAlbumFont
import com.qualazo.sharedcloudalbum.designsystem.CloudAlbumRadius
import com.qualazo.sharedcloudalbum.designsystem.CloudAlbumRoute
import com.qualazo.sharedcloudalbum.designsystem.CloudAlbumSpacing
import com.qualazo.sharedcloudalbum.designsystem.plainClickable
import com.qualazo.sharedcloudalbum.features.album.BottomSheetContainer
import com.qualazo.sharedcloudalbum.features.login.LoginScreen

@Composable
fun ProfileHomeScreen(navController: NavHostController, session: SessionStore) {
    // While this is true, LoginScreen is drawn over the page inside the Box. Its callback sets
    // this back to false.
    var showLogin by remember { mutableStateOf(false) }
    // Opens the desktop-login instruction sheet drawn after the Box.
    var showDesktopSheet by remember { mutableStateOf(false) }
    // Member state, space and counts come from access, so they are fetched again on each visit.
    LaunchedEffect(Unit) { session.refresh() }
    // Members get the member colours for the membership card's text and background. Everyone else
    // gets the plain surface colours.
    val theme = if (session.isMember) {
        UserProfileTheme(CloudAlbumColor.memberBenefitText, CloudAlbumColor.memberBackground, CloudAlbumColor.memberInfoText)
    } else {
        UserProfileTheme(CloudAlbumColor.textPrimary, CloudAlbumColor.surface, CloudAlbumColor.textSecondary)
    }

    Box(Modifier.fillMaxSize().background(CloudAlbumColor.profileBackground)) {
        // The background art is pinned to the top at full width, and all content is drawn over it.
        Image(
            painterResource(R.drawable.profile_page_bg),
            contentDescription = null,
            contentScale = ContentScale.FillWidth,
            modifier = Modifier.fillMaxWidth().align(Alignment.TopCenter),
        )
        // Signed out, the page shows only the prompt and login button; the profile modules below
        // are not composed.
        if (!session.isLoggedIn) {
            Column(
                Modifier.fillMaxSize(),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Center,
            ) {
                EmptyStateView("登录后查看个人信息\n管理资料、会员与存储空间")
                Box(
                    Modifier.padding(top = CloudAlbumSpacing.md).size(128.dp, 44.dp).clip(RoundedCornerShape(CloudAlbumRadius.control))
                        .background(CloudAlbumColor.primary).plainClickable { showLogin = true },
                    contentAlignment = Alignment.Center,
                ) {
                    Text("去登录", color = CloudAlbumColor.textPrimary, style = CloudAlbumFont.bodyStrong)
                }
            }
        } else {
            // The signed-in modules scroll as one column, so they still fit on short screens.
            Column(
                Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(CloudAlbumSpacing.md),
                verticalArrangement = Arrangement.spacedBy(CloudAlbumSpacing.md),
            ) {
                Row(
                    Modifier.fillMaxWidth().padding(vertical = CloudAlbumSpacing.md)
                        .plainClickable { navController.navigate(CloudAlbumRoute.PROFILE_SETTINGS) },
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(CloudAlbumSpacing.md),
                ) {
                    // The fallback initial is the first character of the display name, and an
                    // empty name gives an empty string.
                    CloudAlbumAvatar(session.headImg, 64.dp, session.displayName.take(1))
                    Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(CloudAlbumSpacing.xxs)) {
                        Text(session.displayName, style = CloudAlbumFont.title3, color = CloudAlbumColor.textPrimary)
                        listOf(
                            UserProfileInfoRow("ID", session.userID),
                            UserProfileInfoRow("手机号", session.displayPhone.ifEmpty { "未绑定" }),
                        ).forEach { row ->
                            Text("${row.title}：${row.value}", style = CloudAlbumFont.caption, color = CloudAlbumColor.textSecondary)
                        }
                    }
                    Icon(
                        Icons.AutoMirrored.Filled.KeyboardArrowRight,
                        contentDescription = "个人资料",
                        modifier = Modifier.size(20.dp),
                        tint = CloudAlbumColor.textTertiary,
                    )
                }

                // The whole card opens the membership route, whether the user is a member or not.
                // Only the labels and colours change.
                Row(
                    Modifier.fillMaxWidth().clip(RoundedCornerShape(CloudAlbumRadius.profileModule)).background(theme.secondaryColor)
                        .plainClickable { navController.navigate(CloudAlbumRoute.MEMBERSHIP) }.padding(CloudAlbumSpacing.md),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(CloudAlbumSpacing.sm),
                ) {
                    Image(painterResource(R.drawable.member_badge), contentDescription = null, modifier = Modifier.size(36.dp))
                    Column(Modifier.weight(1f)) {
                        Text(if (session.isMember) "云相册会员" else "未开通会员", style = CloudAlbumFont.bodyStrong, color = theme.primaryColor)
                        // Members see their expiry text, and non-members see a sales line in its
                        // place.
                        Text(
                            if (session.isMember) session.memberExpireText else "开通会员，享更大空间",
                            style = CloudAlbumFont.caption,
                            color = theme.auxiliaryColor,
                        )
                    }
                    Box(
                        Modifier.clip(CircleShape).background(CloudAlbumColor.primary)
                            .padding(horizontal = CloudAlbumSpacing.sm, vertical = CloudAlbumSpacing.xxs),
                    ) {
                        Text(if (session.isMember) "续费" else "开通", style = CloudAlbumFont.labelStrong, color = CloudAlbumColor.memberCTAText)
                    }
                }

                Column(
                    Modifier.fillMaxWidth().clip(RoundedCornerShape(CloudAlbumRadius.profileModule)).background(CloudAlbumColor.surface)
                        .padding(CloudAlbumSpacing.md),
                    verticalArrangement = Arrangement.spacedBy(CloudAlbumSpacing.xs),
                ) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text("存储空间", style = CloudAlbumFont.bodyStrong, color = CloudAlbumColor.textPrimary)
                        Spacer(Modifier.weight(1f))
                        Text(session.spaceUsageText, style = CloudAlbumFont.caption, color = CloudAlbumColor.textSecondary)
                    }
                    // The lambda reads spaceUsageRatio each time the bar draws. A ratio of 0.25
                    // fills a quarter of the track.
                    LinearProgressIndicator(
                        progress = { session.spaceUsageRatio.toFloat() },
                        modifier = Modifier.fillMaxWidth().height(6.dp).clip(CircleShape),
                        color = CloudAlbumColor.accent,
                        trackColor = CloudAlbumColor.gray100,
                        drawStopIndicator = {},
                    )
                    Text(
                        "照片 ${session.photoCount} · 视频 ${session.videoCount}",
                        style = CloudAlbumFont.caption,
                        color = CloudAlbumColor.textSecondary,
                    )
                }

                Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(CloudAlbumRadius.profileModule)).background(CloudAlbumColor.surface)) {
                    // This entry only opens the instruction sheet and starts no login itself.
                    SettingsEntryRow(title = "电脑端登录", iconRes = R.drawable.icon_desktop) { showDesktopSheet = true }
                }
            }
        }
        // LoginScreen is placed inside the Box after the page, so it is drawn above it.
        if (showLogin) {
            LoginScreen(session) { showLogin = false }
        }
    }

    // The sheet sits outside the Box and is shown only while showDesktopSheet is true. Dismissing
    // it clears the flag.
    if (showDesktopSheet) {
        BottomSheetContainer(onDismiss = { showDesktopSheet = false }) {
            Column(
                Modifier.fillMaxWidth().padding(CloudAlbumSpacing.md).padding(bottom = CloudAlbumSpacing.xl),
                verticalArrangement = Arrangement.spacedBy(CloudAlbumSpacing.sm),
            ) {
                Image(
                    painterResource(R.drawable.desktop_sheet_header),
                    contentDescription = null,
                    contentScale = ContentScale.FillWidth,
                    modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(CloudAlbumRadius.card)),
                )
                Text("在电脑上使用云相册", style = CloudAlbumFont.title4, color = CloudAlbumColor.textPrimary)
                // Each step pairs an illustration with its caption, and the pair is destructured
                // into one row.
                listOf(
                    R.drawable.desktop_sheet_step1 to "1. 在电脑浏览器打开云相册网页版",
                    R.drawable.desktop_sheet_step2 to "2. 网页上会显示登录二维码",
                    R.drawable.desktop_sheet_scan to "3. 用手机扫码，在 App 中确认登录",
                ).forEach { (image, text) ->
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(CloudAlbumSpacing.sm)) {
                        Image(painterResource(image), contentDescription = null, modifier = Modifier.size(56.dp))
                        Text(text, style = CloudAlbumFont.body14, color = CloudAlbumColor.textMuted)
                    }
                }
            }
        }
    }
}

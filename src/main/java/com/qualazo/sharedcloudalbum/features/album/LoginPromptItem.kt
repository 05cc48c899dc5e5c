/*
 * Renders a list item for signed-out users: an empty-state message above a full-width button.
 * Clicking the button writes true into the caller-owned showLogin state, so whoever holds that
 * state decides how the login flow is shown; this item never sets it back to false.
 */
package com.qualazo.sharedcloudalbum.features.album

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp

import com.qualazo.sharedcloudalbum.components.EmptyStateView
import com.qualazo.sharedcloudalbum.designsystem.CloudAlbumColor
import com.qualazo.sharedcloudalbum.designsystem.CloudAlbumFont
import com.qualazo.sharedcloudalbum.designsystem.CloudAlbumRadius
import com.qualazo.sharedcloudalbum.designsystem.CloudAlbumSpacing
import com.qualazo.sharedcloudalbum.designsystem.plainClickable

/**
 * Declared on LazyItemScope, so it can only be called inside a lazy list item block.
 */
@Composable
fun LazyItemScope.LoginPromptItem(showLogin: MutableState<Boolean>) {
    Column(
        Modifier
            .padding(horizontal = CloudAlbumSpacing.md),
        verticalArrangement = Arrangement.spacedBy(CloudAlbumSpacing.md)
    ) {
        EmptyStateView(
            "登录后查看相册\n登录账号即可创建、查看与共享你的云相册",
        )
        // Modifier order matters here: clip comes before background so the primary colour fills
        // only the rounded shape, and the click handler is applied after both.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(44.dp)
                .clip(RoundedCornerShape(CloudAlbumRadius.control))
                .background(CloudAlbumColor.primary)
                .plainClickable { showLogin.value = true },
            contentAlignment = Alignment.Center
        ) {
            Text(
                "立即登录",
                color = CloudAlbumColor.textPrimary,
                style = CloudAlbumFont.bodyStrong
            )
        }
    }
}

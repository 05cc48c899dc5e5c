/*
 * Renders, inside a lazy list, a tinted card row that offers a share-code visitor the chance to
 * join an album or an album collection. The caller hoists all state as MutableState holders and
 * plain flags. This composable reads the flags to pick the headline, the role caption and whether
 * the button is enabled. On click it hands every holder to JoinShareBlock, which runs in a
 * coroutine on the caller's scope, so any results reach the screen only through those shared
 * holders.
 */
package com.qualazo.sharedcloudalbum.features.album

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip

import com.qualazo.sharedcloudalbum.core.AlbumRole
import com.qualazo.sharedcloudalbum.core.AlbumViewResponse
import com.qualazo.sharedcloudalbum.core.ApiShareInfo
import com.qualazo.sharedcloudalbum.core.SessionStore
import com.qualazo.sharedcloudalbum.designsystem.CloudAlbumColor
import com.qualazo.sharedcloudalbum.designsystem.CloudAlbumFont
import com.qualazo.sharedcloudalbum.designsystem.CloudAlbumRadius
import com.qualazo.sharedcloudalbum.designsystem.CloudAlbumSpacing
import com.qualazo.sharedcloudalbum.designsystem.LoadState

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// AlbumDetailShareItem is the "join this shared album" banner shown on the
// album detail screen when a non-member opened the album through a share
// code. The headline depends on the join state: not joinable → browse only;
// request pending → under review; approval required → apply to join;
// otherwise → join directly.
@Composable
internal fun LazyItemScope.AlbumDetailShareItem(
    shareCode: String,
    isMember: Boolean,
    entryShareInfo: MutableState<ApiShareInfo?>,
    shareCanJoin: Boolean,
    shareJoinPending: Boolean,
    scope: CoroutineScope,
    session: SessionStore,
    shareNeedsApproval: Boolean,
    albumCode: String,
    currentPassword: MutableState<String?>,
    isCollection: Boolean,
    isJoiningShare: MutableState<Boolean>,
    showLogin: MutableState<Boolean>,
    showJoinRemark: MutableState<Boolean>,
    joinRemark: MutableState<String>,
    toast: MutableState<String?>,
    state: MutableState<LoadState<AlbumViewResponse>>,
    sharePasswordInput: MutableState<String>,
    sharePasswordError: MutableState<String?>,
    showSharePassword: MutableState<Boolean>,
    name: MutableState<String>,
    coverThumbUrl: MutableState<String?>,
    collectedIDs: MutableState<Set<Int>>,
    albumSubscribed: MutableState<Boolean>,
    batchError: MutableState<String?>,
) {
    // The item emits nothing when there is no share code, the viewer is already a member, or the
    // share info has not loaded yet (null), so the list shows an empty slot instead of a
    // half-filled banner.
    if (shareCode.isEmpty() || isMember || entryShareInfo.value == null) return
    // Modifier order matters: the first paddings form the margin outside the card, clip comes
    // before background so the tint gets rounded corners, and the last padding insets the content
    // inside the tint.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = CloudAlbumSpacing.lg)
            .padding(top = CloudAlbumSpacing.md)
            .clip(RoundedCornerShape(CloudAlbumRadius.card))
            .background(CloudAlbumColor.primary.copy(alpha = 0.14f))
            .padding(CloudAlbumSpacing.md),
        horizontalArrangement = Arrangement.spacedBy(CloudAlbumSpacing.sm),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Weight 1f gives the text column all the width the button leaves, so the button keeps its
        // own width at the row's end.
        Column(Modifier.weight(1f)) {
            // The branches are tested in order, so a non-joinable share reads as browse-only even
            // if a request is pending. For example, shareCanJoin=true, pending=false,
            // needsApproval=true and isCollection=false give the apply-to-join album headline.
            val headline = when {
                !shareCanJoin -> "此分享仅允许浏览"
                shareJoinPending -> "加入申请审核中"
                shareNeedsApproval -> "申请加入" + (if (isCollection) "相册集" else "相册")
                else -> "加入" + (if (isCollection) "相册集" else "相册")
            }
            Text(
                text = headline,
                style = CloudAlbumFont.bodyStrong,
                color = CloudAlbumColor.textPrimary,
            )
            // The role caption appears only for joinable shares; a missing joinRole is passed to
            // AlbumRole.label as an empty string.
            if (shareCanJoin) {
                Text(
                    text = "加入后的角色：" + AlbumRole.label(entryShareInfo.value?.joinRole ?: ""),
                    style = CloudAlbumFont.caption,
                    color = CloudAlbumColor.textSecondary,
                )
            }
        }
        // When joining is not allowed, no button is emitted, so the row holds only the text
        // column.
        if (shareCanJoin) {
            // The button is disabled while a request is pending or a join is in flight. Reading
            // isJoiningShare.value here makes the button recompose when that flag flips.
            TextButton(
                enabled = !shareJoinPending && !isJoiningShare.value,
                onClick = remember(
                    scope, shareCode, shareJoinPending, shareCanJoin, session,
                    shareNeedsApproval, albumCode, currentPassword, entryShareInfo,
                ) {
                    {
                        // The click handler only launches and returns at once. The coroutine's
                        // lifetime and cancellation follow the scope passed in, not this item.
                        scope.launch {
                            // Holders that are not remember keys, such as isJoiningShare and
                            // toast, are captured from the composition that built this lambda.
                            JoinShareBlock(
                                shareCode = shareCode,
                                shareJoinPending = shareJoinPending,
                                shareCanJoin = shareCanJoin,
                                session = session,
                                shareNeedsApproval = shareNeedsApproval,
                                albumCode = albumCode,
                                isJoiningShare = isJoiningShare,
                                showLogin = showLogin,
                                showJoinRemark = showJoinRemark,
                                currentPassword = currentPassword,
                                joinRemark = joinRemark,
                                toast = toast,
                                state = state,
                                entryShareInfo = entryShareInfo,
                                sharePasswordInput = sharePasswordInput,
                                sharePasswordError = sharePasswordError,
                                showSharePassword = showSharePassword,
                                name = name,
                                coverThumbUrl = coverThumbUrl,
                                collectedIDs = collectedIDs,
                                albumSubscribed = albumSubscribed,
                                batchError = batchError,
                            )
                        }
                    }
                },
                content = { ShareButtonLabel(shareJoinPending, shareNeedsApproval, isJoiningShare) },
            )
        }
    }
}

/*
 * Builds the header item for an album detail list. It shows a top bar with a back button and
 * either a batch-selection count or a report action. Below that, driven by the load state, it
 * shows a skeleton or the album title, a stats line and a row of action buttons. The MutableState
 * holders are shared with whoever constructs the class, and reading them here subscribes the
 * header to their changes. The header never opens anything itself: it only seeds reportText or
 * draftName and raises the show/isRenaming flags for other code to act on.
 */
package com.qualazo.sharedcloudalbum.features.album

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowLeft
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController

import com.qualazo.sharedcloudalbum.R
import com.qualazo.sharedcloudalbum.core.AlbumRole
import com.qualazo.sharedcloudalbum.core.AlbumViewResponse
import com.qualazo.sharedcloudalbum.core.ApiAlbumInfo
import com.qualazo.sharedcloudalbum.core.ApiAlbumListItem
import com.qualazo.sharedcloudalbum.designsystem.CloudAlbumColor
import com.qualazo.sharedcloudalbum.designsystem.CloudAlbumFont
import com.qualazo.sharedcloudalbum.designsystem.CloudAlbumSpacing
import com.qualazo.sharedcloudalbum.designsystem.LoadState
import com.qualazo.sharedcloudalbum.designsystem.plainClickable

/**
 * The plain values (info, canManage, displayName, counts, child list) are fixed per instance,
 * while the MutableState fields are read at composition time, so only the latter trigger
 * recomposition when changed.
 */
internal class AlbumDetailHeaderContent(
    private val navController: NavHostController,
    private val info: ApiAlbumInfo?,
    private val isBatchMode: MutableState<Boolean>,
    private val selectedMediaIds: MutableState<Set<Int>>,
    private val reportText: MutableState<String>,
    private val showReport: MutableState<Boolean>,
    private val loadState: MutableState<LoadState<AlbumViewResponse>>,
    private val canManage: Boolean,
    private val displayName: String,
    private val isCollection: Boolean,
    private val childAlbums: List<ApiAlbumListItem>,
    private val draftName: MutableState<String>,
    private val isRenaming: MutableState<Boolean>,
    private val canShareAlbum: Boolean,
    private val showShare: MutableState<Boolean>,
    private val showMembers: MutableState<Boolean>,
    private val showSettings: MutableState<Boolean>
) {
    /**
     * A member extension on LazyItemScope, so it can be called only where both this instance and
     * an item scope are receivers; the body itself uses no LazyItemScope members.
     */
    @Composable
    operator fun LazyItemScope.invoke() {
        Column(modifier = Modifier.fillMaxWidth().background(CloudAlbumColor.primary)) {
            Row(
                modifier = Modifier.fillMaxWidth().statusBarsPadding().height(44.dp).padding(horizontal = CloudAlbumSpacing.xs),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start
            ) {
                // The 44dp box matches the height of the bar, giving a square tap target; the
                // Boolean returned by popBackStack is ignored.
                Box(
                    modifier = Modifier.size(44.dp).plainClickable { navController.popBackStack() },
                    contentAlignment = Alignment.Center
                ) {
                    Icon(Icons.AutoMirrored.Filled.KeyboardArrowLeft, "返回", tint = CloudAlbumColor.textPrimary)
                }
                Spacer(Modifier.weight(1f))
                // In batch mode the count text sits between two weighted spacers, and the trailing
                // fixed 44dp spacer mirrors the back button's width so the text stays centred in
                // the bar.
                if (isBatchMode.value) {
                    Text("已选择${selectedMediaIds.value.size}张", color = CloudAlbumColor.textPrimary, style = CloudAlbumFont.heading)
                    Spacer(Modifier.weight(1f))
                    Spacer(modifier = Modifier.size(44.dp))
                } else if (info != null) {
                    // reportText is cleared before showReport is raised, so an earlier draft does
                    // not reappear; the action is hidden in batch mode and while info is null.
                    TopBarTextButton("举报") { reportText.value = ""; showReport.value = true }
                }
            }
            // Idle and Loading share the skeleton; any other LoadState that is not Loaded renders
            // nothing below the top bar.
            when (loadState.value) {
                is LoadState.Idle, is LoadState.Loading -> AlbumDetailHeaderSkeleton()
                is LoadState.Loaded -> {
                    Box(
                        modifier = Modifier.fillMaxWidth().background(CloudAlbumColor.primary).drawBehind {
                            // Two translucent decorative circles: one centred 38dp in from the
                            // right edge and 10dp above the top, the other near the top-left
                            // corner, both drawn behind the text.
                            drawCircle(Color.White.copy(alpha = 0.28f), radius = 110.dp.toPx(), center = Offset(size.width - 38.dp.toPx(), -10.dp.toPx()))
                            drawCircle(Color.White.copy(alpha = 0.14f), radius = 90.dp.toPx(), center = Offset(26.dp.toPx(), 4.dp.toPx()))
                        },
                        contentAlignment = Alignment.TopStart
                    ) {
                        Column(
                            modifier = Modifier.fillMaxWidth().padding(start = CloudAlbumSpacing.md, top = 0.dp, end = CloudAlbumSpacing.md, bottom = 14.dp),
                            verticalArrangement = Arrangement.spacedBy(CloudAlbumSpacing.xxs),
                            horizontalAlignment = Alignment.Start
                        ) {
                            // Clicks only register when canManage; draftName is seeded with the
                            // current name before isRenaming is set, so the rename editor opens
                            // prefilled.
                            Row(
                                modifier = Modifier.plainClickable(enabled = canManage) {
                                    draftName.value = displayName
                                    isRenaming.value = true
                                },
                                horizontalArrangement = Arrangement.spacedBy(CloudAlbumSpacing.xs),
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                Text(
                                    text = displayName,
                                    color = CloudAlbumColor.textPrimary,
                                    style = CloudAlbumFont.title3,
                                    overflow = TextOverflow.Ellipsis,
                                    maxLines = 1
                                )
                                // The edit glyph appears under the same condition that enables the
                                // click, so only tappable titles look editable.
                                if (canManage) {
                                    Image(
                                        painter = painterResource(R.drawable.small_edit),
                                        contentDescription = null,
                                        modifier = Modifier.size(16.dp),
                                        colorFilter = ColorFilter.tint(CloudAlbumColor.textPrimary.copy(alpha = 0.66f))
                                    )
                                }
                            }
                            // For a collection, the server's albumNum wins. The size of
                            // childAlbums is used when info is null or albumNum is 0 (missing).
                            val subtitle = if (isCollection) {
                                "${info?.albumNum?.takeIf { it > 0 } ?: childAlbums.size} 相册"
                            } else {
                                // Counts images plus videos, with a null info giving 0 for each;
                                // for example imgNum 3 and videoNum 2 give "5 影像". Member and
                                // share counts are appended only for managers.
                                buildString {
                                    append("${(info?.imgNum ?: 0) + (info?.videoNum ?: 0)} 影像")
                                    if (canManage) {
                                        // The raw userNum (0 when info is null) goes through
                                        // AlbumRole.displayMemberCount rather than being shown
                                        // directly.
                                        append(" · ${AlbumRole.displayMemberCount(info?.userNum ?: 0)} 成员")
                                        append(" · ${info?.shareNum ?: 0} 分享")
                                    }
                                }
                            }
                            Text(
                                subtitle,
                                color = CloudAlbumColor.textSecondary,
                                style = CloudAlbumFont.caption13
                            )
                            Row(
                                modifier = Modifier.fillMaxWidth().padding(top = 10.dp),
                                horizontalArrangement = Arrangement.spacedBy(6.dp),
                                verticalAlignment = Alignment.Top
                            ) {
                                // Every button takes weight 1f, and a leading weighted spacer
                                // fills the slot of any missing button. With both flags true there
                                // are three equal buttons. With one flag false the row is spacer
                                // plus two buttons. With both false it is spacer plus the details
                                // button, each taking half the width.
                                if (!canShareAlbum || !canManage) {
                                    Spacer(modifier = Modifier.weight(1f))
                                }
                                if (canShareAlbum) {
                                    HeaderActionButton("分享", R.drawable.small_share, Modifier.weight(1f)) { showShare.value = true }
                                }
                                if (canManage) {
                                    // This re-reads loadState rather than the branch's smart-cast
                                    // value; inside the Loaded branch the cast succeeds, and the
                                    // fallback to 0 covers a null response or a null count. The
                                    // result is passed as the fourth argument of
                                    // HeaderActionButton.
                                    val pendingRequests = (loadState.value as? LoadState.Loaded)?.value?.pendingJoinRequestCount ?: 0
                                    HeaderActionButton(
                                        "成员",
                                        R.drawable.small_members,
                                        Modifier.weight(1f),
                                        pendingRequests
                                    ) { showMembers.value = true }
                                }
                                // The label reads "设置" for managers and "详情" otherwise. The button
                                // is always shown, but while info is null its click does nothing,
                                // because showSettings is only set inside info?.let.
                                HeaderActionButton(if (canManage) "设置" else "详情", R.drawable.small_settings, Modifier.weight(1f)) { info?.let { showSettings.value = true } }
                            }
                        }
                    }
                }
                else -> {}
            }
        }
    }
}

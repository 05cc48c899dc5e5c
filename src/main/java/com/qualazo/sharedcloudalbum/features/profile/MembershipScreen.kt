/*
 * Shows a membership purchase page: a list of space plans, a pay button, a benefits list and a
 * back button, all over a gradient and a header image. The plan list starts from a fixed local
 * list and is replaced once by the server list if the user is logged in and the request returns
 * items. Tapping the pay button starts purchaseWithWechat in the screen's coroutine scope, which
 * reports back through callbacks that set the screen's state. That state then decides whether a
 * spinner, an error dialog or a success dialog is shown.
 */
package com.qualazo.sharedcloudalbum.features.profile

import android.content.Context
import androidx.annotation.DrawableRes
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.horizontalScroll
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
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowLeft
import androidx.compose.material.icons.filled.Info
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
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
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import com.qualazo.sharedcloudalbum.R
import com.qualazo.sharedcloudalbum.core.ApiSpaceGoods
import com.qualazo.sharedcloudalbum.core.CloudAlbumService
import com.qualazo.sharedcloudalbum.core.SessionStore
import com.qualazo.sharedcloudalbum.core.WeChatAuthException
import com.qualazo.sharedcloudalbum.core.WeChatAuthManager
import com.qualazo.sharedcloudalbum.core.apiMessage
import com.qualazo.sharedcloudalbum.designsystem.CloudAlbumColor
import com.qualazo.sharedcloudalbum.designsystem.CloudAlbumFont
import com.qualazo.sharedcloudalbum.designsystem.CloudAlbumRadius
import com.qualazo.sharedcloudalbum.designsystem.CloudAlbumSpacing
import com.qualazo.sharedcloudalbum.designsystem.plainClickable
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Four plans shown before the server list arrives, and kept if the user is not logged in, the
 * request throws, or the server returns an empty list. Because of this, goods always holds at
 * least one item, which the index clamping below relies on.
 */
private val fallbackGoods = listOf(
    ApiSpaceGoods(1, "200 GB", 209715200L, 5900, 3900, 365, ""),
    ApiSpaceGoods(2, "1 TB", 1048576000L, 8900, 5900, 365, ""),
    ApiSpaceGoods(3, "2 TB", 2097152000L, 14900, 9900, 365, ""),
    ApiSpaceGoods(4, "4 TB", 4194304000L, 24900, 19900, 365, ""),
)

@Composable
fun MembershipScreen(
    navController: NavHostController,
    session: SessionStore,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Starts on the second plan, so the second card is preselected on first display.
    var selectedPlanIndex by remember { mutableIntStateOf(1) }
    var showPurchaseError by remember { mutableStateOf(false) }
    var purchaseErrorMessage by remember { mutableStateOf("") }
    var showPurchaseSuccess by remember { mutableStateOf(false) }
    var isWechatPaying by remember { mutableStateOf(false) }
    var goods by remember { mutableStateOf(fallbackGoods) }
    // Clamps the index to the last item, so a shorter server list cannot index past the end. For
    // example, if index 1 is selected and the server returns one plan, this reads goods[0]. It
    // would fail only if goods were empty, which the non-empty check below prevents.
    val selectedGoods = goods[minOf(selectedPlanIndex, goods.size - 1)]

    // Keyed on Unit, so the load runs once when the screen enters composition. It does not run
    // again if the user logs in while the page is open.
    LaunchedEffect(Unit) {
        // Logged-out users keep the local list, because the request needs session.token.
        if (!session.isLoggedIn) return@LaunchedEffect
        try {
            val remoteGoods = CloudAlbumService.goodsList(session.token)
            // An empty reply is ignored, so the local list stays in place.
            if (remoteGoods.goods.isNotEmpty()) {
                goods = remoteGoods.goods
                selectedPlanIndex = selectedPlanIndex.coerceAtMost(goods.size - 1)
            }
        } catch (e: Exception) {
        }
    }

    // Children are drawn in order: the gradient, then the header image, then the scrolling
    // content, then the back button last so it stays on top.
    Box(Modifier.fillMaxSize()) {
        Box(
            Modifier.fillMaxSize().background(
                Brush.verticalGradient(
                    0f to CloudAlbumColor.memberPageGradient,
                    0.5f to CloudAlbumColor.background,
                    1f to CloudAlbumColor.background,
                ),
            ),
        )

        Image(
            painter = painterResource(R.drawable.membership_bg),
            contentDescription = null,
            contentScale = ContentScale.FillWidth,
            modifier = Modifier.fillMaxWidth().align(Alignment.TopCenter),
        )

        // The 56.dp top padding, added after the status bar inset, leaves room for the 36.dp back
        // button that floats over this column.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .statusBarsPadding()
                .padding(horizontal = CloudAlbumSpacing.md)
                .padding(top = 56.dp, bottom = CloudAlbumSpacing.xl),
            verticalArrangement = Arrangement.spacedBy(CloudAlbumSpacing.md),
            horizontalAlignment = Alignment.Start,
        ) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(CloudAlbumRadius.profileModule))
                    .background(
                        Brush.verticalGradient(
                            listOf(CloudAlbumColor.memberCardTop, CloudAlbumColor.surface),
                        )
                    )
                    .padding(CloudAlbumSpacing.md),
                verticalArrangement = Arrangement.spacedBy(CloudAlbumSpacing.md),
                horizontalAlignment = Alignment.Start,
            ) {
                Row(
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The heading switches between a renew label and an open label depending on
                    // session.isMember.
                    Text(
                        if (session.isMember) "续费会员" else "开通会员",
                        style = CloudAlbumFont.bodyStrong,
                        color = CloudAlbumColor.textPrimary,
                    )
                    // The expiry text is shown only to current members.
                    if (session.isMember) {
                        Spacer(Modifier.weight(1f))
                        Text(
                            session.memberExpireText,
                            style = CloudAlbumFont.caption,
                            color = CloudAlbumColor.textSecondary,
                        )
                    }
                }

                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .horizontalScroll(rememberScrollState())
                        .padding(vertical = 2.dp),
                    horizontalArrangement = Arrangement.spacedBy(CloudAlbumSpacing.sm),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Each card's index is captured in its own onSelect lambda, so a tap sets
                    // selectedPlanIndex to that card's position.
                    goods.forEachIndexed { index, item ->
                        PlanCard(
                            item = item,
                            isSelected = selectedPlanIndex == index,
                            onSelect = { selectedPlanIndex = index },
                        )
                    }
                }

                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(50.dp)
                        .clip(RoundedCornerShape(50))
                        .background(CloudAlbumColor.primary)
                        .plainClickable(enabled = !isWechatPaying) {
                            // Logged-out users get the error dialog straight away, and no order is
                            // created.
                            if (!session.isLoggedIn) {
                                purchaseErrorMessage = "请先登录"
                                showPurchaseError = true
                                return@plainClickable
                            }
                            // The scope comes from rememberCoroutineScope, so leaving the screen
                            // cancels the purchase. The finally block in purchaseWithWechat still
                            // runs when that happens.
                            scope.launch {
                                purchaseWithWechat(
                                    store = session,
                                    context = context,
                                    isWechatPaying = { isWechatPaying = it },
                                    showSuccess = { showPurchaseSuccess = true },
                                    showError = {
                                        purchaseErrorMessage = it
                                        showPurchaseError = true
                                    },
                                    goods = selectedGoods,
                                )
                            }
                        },
                    contentAlignment = Alignment.Center,
                ) {
                    // While paying, a spinner replaces the price label. The pay button stays the
                    // same size because it has a fixed height.
                    if (isWechatPaying) {
                        CircularProgressIndicator(
                            Modifier.size(22.dp),
                            color = CloudAlbumColor.memberCTAText,
                        )
                    } else {
                        Row(verticalAlignment = Alignment.Bottom) {
                            Text(
                                if (session.isMember) "立即续费 ¥" else "立即开通 ¥",
                                style = CloudAlbumFont.buttonPrimary,
                                color = CloudAlbumColor.memberCTAText,
                            )
                            // The price follows the selected plan and changes as soon as another
                            // card is tapped.
                            Text(
                                selectedGoods.priceText,
                                style = CloudAlbumFont.title2,
                                color = CloudAlbumColor.memberCTAText,
                            )
                        }
                    }
                }

                Text(
                    "支持开发票，购买后请联系客服",
                    modifier = Modifier.fillMaxWidth().padding(bottom = CloudAlbumSpacing.xxs),
                    color = CloudAlbumColor.textTertiary,
                    textAlign = TextAlign.Center,
                    style = CloudAlbumFont.caption,
                )
            }

            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(CloudAlbumRadius.profileModule))
                    .background(CloudAlbumColor.surface)
                    .padding(CloudAlbumSpacing.md),
                verticalArrangement = Arrangement.spacedBy(CloudAlbumSpacing.md),
                horizontalAlignment = Alignment.Start,
            ) {
                Text("会员权益", style = CloudAlbumFont.bodyStrong, color = CloudAlbumColor.textPrimary)
                Column(verticalArrangement = Arrangement.spacedBy(CloudAlbumSpacing.sm)) {
                    // Only this row passes info text, so only it shows the info icon and note on
                    // the right.
                    BenefitRow(R.drawable.benefit_space_upgrade, "200G空间", "空间说明")
                    BenefitRow(R.drawable.benefit_browse_no_ads, "自己浏览无广告", null)
                    BenefitRow(R.drawable.benefit_share_no_ads, "分享给他人无广告", null)
                }
            }
        }

        Box(
            modifier = Modifier
                .statusBarsPadding()
                .padding(start = CloudAlbumSpacing.md, top = CloudAlbumSpacing.xxs)
                .size(36.dp)
                .clip(RoundedCornerShape(50))
                .background(Color.White.copy(alpha = 0.72f))
                .plainClickable { navController.popBackStack() },
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                Icons.AutoMirrored.Filled.KeyboardArrowLeft,
                contentDescription = "返回",
                modifier = Modifier.size(20.dp),
                tint = CloudAlbumColor.textPrimary,
            )
        }
    }

    // The dialogs sit outside the Box and appear above the page. Both are closed by dismissing
    // them or by their button.
    if (showPurchaseError) {
        AlertDialog(
            onDismissRequest = { showPurchaseError = false },
            confirmButton = { TextButton({ showPurchaseError = false }) { Text("知道了") } },
            title = { Text("购买失败") },
            text = { Text(purchaseErrorMessage) },
        )
    }
    // The message reads session.memberExpireText at display time. It adds the expiry text after a
    // comma only when that text is non-empty.
    if (showPurchaseSuccess) {
        AlertDialog(
            onDismissRequest = { showPurchaseSuccess = false },
            confirmButton = { TextButton({ showPurchaseSuccess = false }) { Text("知道了") } },
            title = { Text("支付成功") },
            text = { Text("会员权益已生效" + if (session.memberExpireText.isEmpty()) "" else "，${session.memberExpireText}") },
        )
    }
}

/**
 * Runs one purchase in order: create an order for goods.id, hand it to WeChat, wait, refresh the
 * session, then report. The Cancelled catch must stay ahead of the Exception catch, so an unpaid
 * order gets its own message rather than the generic one.
 */
private suspend fun purchaseWithWechat(
    store: SessionStore,
    context: Context,
    isWechatPaying: (Boolean) -> Unit,
    showSuccess: () -> Unit,
    showError: (String) -> Unit,
    goods: ApiSpaceGoods,
) {
    // Set before the network call, so the button is disabled and the spinner shows for the whole
    // flow.
    isWechatPaying(true)
    try {
        // Any failure here, such as an order that cannot be created, skips the payment entirely
        // and goes to the generic catch.
        val order = CloudAlbumService.createWechatOrder(store.token, goods.id)
        WeChatAuthManager.pay(context, order)
        // A fixed 1.5 second pause after pay returns. The session refresh does not start until it
        // ends.
        delay(1500)
        // Runs before showSuccess, so the success dialog reads the refreshed session values.
        store.refresh()
        showSuccess()
    } catch (cancelled: WeChatAuthException.Cancelled) {
        // The user backed out of the payment; the order stays unpaid and the screen says so.
        showError("支付未完成，会员未开通")
    } catch (exc: Exception) {
        // Passes the exception's own message to apiMessage, or the generic failure text when that
        // message is null.
        showError(exc.apiMessage(exc.message ?: "购买失败"))
    } finally {
        // Runs on success, on failure and on coroutine cancellation, so the button is always
        // turned back on.
        isWechatPaying(false)
    }
}

/**
 * Draws one fixed 90 by 120 dp plan card. Selection changes its shadow, background, border colour
 * and text colours, and the card reports taps through onSelect.
 */
@Composable
private fun PlanCard(
    item: ApiSpaceGoods,
    isSelected: Boolean,
    onSelect: () -> Unit,
) {
    Column(
        modifier = Modifier
            .size(width = 90.dp, height = 120.dp)
            .then(
                if (isSelected) Modifier.shadow(
                    elevation = 10.dp,
                    shape = RoundedCornerShape(CloudAlbumRadius.control),
                    spotColor = CloudAlbumColor.memberCardShadow,
                ) else Modifier
            )
            .clip(RoundedCornerShape(CloudAlbumRadius.control))
            .background(
                if (isSelected) CloudAlbumColor.memberBackground else CloudAlbumColor.surface,
            )
            .border(
                1.5.dp,
                if (isSelected) {
                    CloudAlbumColor.primary
                } else {
                    CloudAlbumColor.memberCardBorder
                },
                RoundedCornerShape(CloudAlbumRadius.control),
            )
            .plainClickable(onClick = onSelect),
        verticalArrangement = Arrangement.spacedBy(CloudAlbumSpacing.xs, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            item.title,
            style = CloudAlbumFont.bodyStrong,
            color = if (isSelected) CloudAlbumColor.memberBenefitText else CloudAlbumColor.textPrimary,
        )
        Row(verticalAlignment = Alignment.Bottom) {
            Text("¥", style = CloudAlbumFont.priceCurrency, color = CloudAlbumColor.planPrice)
            Text(item.priceText, style = CloudAlbumFont.price, color = CloudAlbumColor.planPrice)
        }
        // longTime is shown followed by the day character.
        Text(
            "${item.longTime}天",
            style = CloudAlbumFont.caption,
            color = if (isSelected) CloudAlbumColor.memberBenefitText else CloudAlbumColor.textSecondary,
        )
    }
}

/**
 * Draws one 80 dp tall benefit row with an icon and a title. It adds an info note on the right
 * only when info is non-null.
 */
@Composable
private fun BenefitRow(@DrawableRes iconRes: Int, title: String, info: String?) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(80.dp)
            .clip(RoundedCornerShape(CloudAlbumRadius.benefit))
            .background(CloudAlbumColor.memberBackground)
            .padding(start = CloudAlbumSpacing.sm),
        horizontalArrangement = Arrangement.spacedBy(CloudAlbumSpacing.sm),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Image(
            painter = painterResource(iconRes),
            contentDescription = null,
            modifier = Modifier.size(48.dp),
        )
        Text(title, style = CloudAlbumFont.benefitTitle, color = CloudAlbumColor.memberBenefitText)
        // The weighted spacer fills the rest of the width, which pushes the optional info note to
        // the right edge.
        Spacer(Modifier.weight(1f))
        if (info != null) {
            Row(
                modifier = Modifier.padding(end = CloudAlbumSpacing.md),
                horizontalArrangement = Arrangement.spacedBy(CloudAlbumSpacing.xxs),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(
                    Icons.Default.Info,
                    contentDescription = null,
                    modifier = Modifier.size(12.dp),
                    tint = CloudAlbumColor.memberInfoText,
                )
                Text(info, style = CloudAlbumFont.caption, color = CloudAlbumColor.memberInfoText)
            }
        }
    }
}

/*
 * Wraps MemberBanner as a lazy list item whose action navigates the given controller to the
 * "profile.membership" route.
 */
package com.qualazo.sharedcloudalbum.features.album

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavHostController

@Composable
fun LazyItemScope.MembershipBannerItem(navController: NavHostController) {
    MemberBanner({ navController.navigate("profile.membership") })
}

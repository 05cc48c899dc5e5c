/*
 * Shows the temporary photo share screen for a route, taking the share id from the back-stack
 * entry. It holds only a navigation controller and, unlike the other destinations here, no session
 * store.
 */
package com.qualazo.sharedcloudalbum.features

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.qualazo.sharedcloudalbum.features.album.PhotoTempShareScreen

class PhotoTempShareScreenDestination(
    private val navController: NavHostController,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // A missing uniqueId argument is passed on as an empty string.
        val uniqueId = entry.arguments?.getString("uniqueId").orEmpty()
        PhotoTempShareScreen(navController = navController, uniqueId = uniqueId)
    }
}

/*
 * Renders the favorites home screen for its route by calling FavoriteHomeScreen with the
 * navigation controller and session store supplied when this destination was constructed.
 */
package com.qualazo.sharedcloudalbum.features

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.qualazo.sharedcloudalbum.core.SessionStore
import com.qualazo.sharedcloudalbum.features.favorite.FavoriteHomeScreen

class FavoriteHomeScreenDestination(
    private val navController: NavHostController,
    private val session: SessionStore,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        FavoriteHomeScreen(navController, session)
    }
}

/*
 * Renders the album home screen for its navigation route by calling AlbumHomeScreen with the
 * navigation controller and session store given at construction, so every render uses that same
 * pair.
 */
package com.qualazo.sharedcloudalbum.features

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.qualazo.sharedcloudalbum.core.SessionStore
import com.qualazo.sharedcloudalbum.features.album.AlbumHomeScreen

class AlbumHomeScreenDestination(
    private val navController: NavHostController,
    private val session: SessionStore,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        AlbumHomeScreen(navController, session)
    }
}

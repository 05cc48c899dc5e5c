/*
 * Builds the album detail screen from a back-stack entry. It reads the album code, name, type,
 * share code and password from the entry's string arguments and passes them to AlbumDetailScreen,
 * together with the controller and session held by this destination.
 */
package com.qualazo.sharedcloudalbum.features

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.qualazo.sharedcloudalbum.core.SessionStore
import com.qualazo.sharedcloudalbum.features.album.AlbumDetailScreen

class AlbumDetailScreenDestination(
    private val navController: NavHostController,
    private val session: SessionStore,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // A missing argument bundle or key becomes an empty string, never null.
        val albumCode = entry.arguments?.getString("albumCode").orEmpty()
        val name = entry.arguments?.getString("name").orEmpty()
        // Type stays null when the argument is absent or is not a whole number, so "3" gives 3 and
        // "abc" gives null.
        val type = entry.arguments?.getString("type")?.toIntOrNull()
        val shareCode = entry.arguments?.getString("share").orEmpty()
        val password = entry.arguments?.getString("password").orEmpty()
        AlbumDetailScreen(
            navController = navController,
            session = session,
            albumCode = albumCode,
            albumName = name,
            albumType = type,
            shareCode = shareCode,
            accessPassword = password
        )
    }
}

/*
 * Renders the profile editor screen for its route by calling ProfileEditorScreen with the
 * navigation controller and session store supplied when this destination was constructed.
 */
package com.qualazo.sharedcloudalbum.features

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.qualazo.sharedcloudalbum.core.SessionStore
import com.qualazo.sharedcloudalbum.features.profile.ProfileEditorScreen

class ProfileEditorScreenDestination(
    private val navController: NavHostController,
    private val session: SessionStore,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        ProfileEditorScreen(navController, session)
    }
}

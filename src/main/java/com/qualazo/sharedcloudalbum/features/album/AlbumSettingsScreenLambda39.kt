package com.qualazo.sharedcloudalbum.features.album

import androidx.compose.runtime.Composer

// Restarts the captured composable call with its original arguments and flags.
class AlbumSettingsScreenLambda39(
    val originalMarkerTitle: String,
    val originalMarkerDescription: String,
    val originalMarkerActionText: String,
    val originalMarkerShowAction: Boolean,
    val originalMarkerShowExtraAction: Boolean,
    val originalMarkerExtraActionPrimary: Boolean,
    val originalMarkerEnabled: Boolean,
    val originalMarkerOnClick: () -> Unit,
    val originalMarkerChanged: Int,
    val originalMarkerDefault: Int
) : (Composer, Int) -> Unit {
    /**
     * Forwards the captured originalMarkerChanged and originalMarkerDefault unchanged, with this
     * call's composer and changedFlags; the argument order must match
     * albumSettingsScreenRestartLambda's parameters.
     */
    override fun invoke(composer: Composer, changedFlags: Int) = albumSettingsScreenRestartLambda(originalMarkerTitle, originalMarkerDescription, originalMarkerActionText, originalMarkerShowAction, originalMarkerShowExtraAction, originalMarkerExtraActionPrimary, originalMarkerEnabled, originalMarkerOnClick, originalMarkerChanged, originalMarkerDefault, composer, changedFlags)
}

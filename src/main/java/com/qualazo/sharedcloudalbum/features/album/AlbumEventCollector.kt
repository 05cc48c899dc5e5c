/*
 * Updates one open album's shared Compose state from app-wide events. Each event passed to emit
 * either reloads this album through load, handing on every state holder, or adds or removes one
 * image id in the favorites set. All other events are ignored.
 */
package com.qualazo.sharedcloudalbum.features.album

import androidx.compose.runtime.MutableState
import com.qualazo.sharedcloudalbum.core.AlbumViewResponse
import com.qualazo.sharedcloudalbum.core.ApiShareInfo
import com.qualazo.sharedcloudalbum.core.AppEvents
import com.qualazo.sharedcloudalbum.core.SessionStore
import com.qualazo.sharedcloudalbum.designsystem.LoadState
import kotlinx.coroutines.flow.FlowCollector

/**
 * Holds references to the caller's MutableState objects, so values written here land in the same
 * holders the screen reads.
 */
internal class AlbumEventCollector(
    private val albumCode: String,
    private val shareCode: String,
    private val session: SessionStore,
    private val state: MutableState<LoadState<AlbumViewResponse>>,
    private val entryShareInfo: MutableState<ApiShareInfo?>,
    private val currentPassword: MutableState<String?>,
    private val sharePasswordInput: MutableState<String>,
    private val sharePasswordError: MutableState<String?>,
    private val showSharePassword: MutableState<Boolean>,
    private val name: MutableState<String>,
    private val coverThumbUrl: MutableState<String?>,
    private val collectedIDs: MutableState<Set<Int>>,
    private val albumSubscribed: MutableState<Boolean>,
    private val toast: MutableState<String?>,
) : FlowCollector<AppEvents.Event> {

    /**
     * load is awaited inside emit, so within one collect call the next event is handled only after
     * a reload returns.
     */
    override suspend fun emit(value: AppEvents.Event) {
        when (value) {
            is AppEvents.Event.AlbumMediaNeedsRefresh -> {
                // Only reload when the refresh targets the album being shown
                if (value.albumCode == albumCode) {
                    // Passes the same codes and holders the collector was built with, so the
                    // reload works on the screen's current state.
                    load(
                        shareCode = shareCode,
                        albumCode = albumCode,
                        session = session,
                        state = state,
                        entryShareInfo = entryShareInfo,
                        currentPassword = currentPassword,
                        sharePasswordInput = sharePasswordInput,
                        sharePasswordError = sharePasswordError,
                        showSharePassword = showSharePassword,
                        name = name,
                        coverThumbUrl = coverThumbUrl,
                        collectedIDs = collectedIDs,
                        albumSubscribed = albumSubscribed,
                        toast = toast,
                    )
                }
            }
            is AppEvents.Event.FavoriteItemRemoved -> {
                // Builds a new set and assigns it, which changes the MutableState value. Removing
                // an absent id is harmless: {3, 7} minus 5 stays {3, 7}.
                collectedIDs.value = collectedIDs.value - value.imgId
            }
            is AppEvents.Event.FavoriteItemCollected -> {
                // Set addition ignores duplicates, so {3, 7} plus 7 stays {3, 7} if the same
                // collect event arrives twice.
                collectedIDs.value = collectedIDs.value + value.imgId
            }
            else -> {}
        }
    }
}

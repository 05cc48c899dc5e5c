/*
 * Turns a batch action against a chosen target album into a call to runBatchTargetAction, which
 * takes the same state holders but expects the action and the target's code last.
 */
package com.qualazo.sharedcloudalbum.features.album

import androidx.compose.runtime.MutableState

import com.qualazo.sharedcloudalbum.core.AlbumMediaItem
import com.qualazo.sharedcloudalbum.core.AlbumViewResponse
import com.qualazo.sharedcloudalbum.core.ApiAlbumListItem
import com.qualazo.sharedcloudalbum.core.ApiShareInfo
import com.qualazo.sharedcloudalbum.core.SessionStore
import com.qualazo.sharedcloudalbum.designsystem.LoadState

/**
 * Visible only inside the module; target arrives as a full ApiAlbumListItem, yet only its
 * albumCode is read, so the item's other fields have no effect.
 */
internal suspend fun runBatchTargetActionAction(action: BatchTargetAction, target: ApiAlbumListItem, mediaItems: List<AlbumMediaItem>, session: SessionStore, albumCode: String, isBatchOperating: MutableState<Boolean>, batchTargetAction: MutableState<BatchTargetAction?>, selectedMediaIDs: MutableState<Set<Int>>, isBatchMode: MutableState<Boolean>, shareCode: String, state: MutableState<LoadState<AlbumViewResponse>>, entryShareInfo: MutableState<ApiShareInfo?>, currentPassword: MutableState<String?>, sharePasswordInput: MutableState<String>, sharePasswordError: MutableState<String?>, showSharePassword: MutableState<Boolean>, name: MutableState<String>, coverThumbUrl: MutableState<String?>, collectedIDs: MutableState<Set<Int>>, albumSubscribed: MutableState<Boolean>, toast: MutableState<String?>, batchError: MutableState<String?>) {
    // The order differs from this signature: mediaItems comes first, action and target.albumCode
    // come last, and the albumCode parameter is passed separately from the target's code.
    runBatchTargetAction(mediaItems, session, albumCode, isBatchOperating, batchTargetAction, selectedMediaIDs, isBatchMode, shareCode, state, entryShareInfo, currentPassword, sharePasswordInput, sharePasswordError, showSharePassword, name, coverThumbUrl, collectedIDs, albumSubscribed, toast, batchError, action, target.albumCode)
}

/*
 * Gives a photo row a suspend entry point for saving an item's note, with the work done by
 * saveNote.
 */
package com.qualazo.sharedcloudalbum.features.album

import androidx.compose.runtime.MutableState
import com.qualazo.sharedcloudalbum.core.AlbumMediaItem
import com.qualazo.sharedcloudalbum.core.SessionStore

suspend fun albumPhotoRowSaveNote(
    canManage: Boolean,
    session: SessionStore,
    item: AlbumMediaItem,
    onDescriptionChanged: (String) -> Unit,
    onNotice: (String) -> Unit,
    isSavingNote: MutableState<Boolean>,
    noteText: MutableState<String>,
    showNoteEditor: MutableState<Boolean>
) {
    // Passes the arguments in order. Because the three state holders are shared, saveNote can use
    // and change the row's live editor state.
    saveNote(canManage, session, item, onDescriptionChanged, onNotice, isSavingNote, noteText, showNoteEditor)
}

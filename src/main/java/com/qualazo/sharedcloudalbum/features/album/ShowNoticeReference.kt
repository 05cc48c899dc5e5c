/*
 * Turns showNotice into a message callback that takes one argument.
 */
package com.qualazo.sharedcloudalbum.features.album

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

/**
 * The returned lambda captures both holders, so each call reaches showNotice with the same state.
 */
internal fun showNoticeReference(noticeCounter: MutableIntState, notice: MutableState<ViewerNotice?>): (String) -> Unit = { message ->
    showNotice(noticeCounter, notice, message)
}

/*
 * Adds a lazy-list spacer that is 112 dp tall normally and has zero height in batch mode.
 */
package com.qualazo.sharedcloudalbum.features.album

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
fun LazyItemScope.AlbumDetailBatchSpacer(isBatchMode: MutableState<Boolean>) {
    // Reading .value makes this spacer recompose when batch mode changes.
    Spacer(modifier = Modifier.height(if (isBatchMode.value) 0.dp else 112.dp))
}

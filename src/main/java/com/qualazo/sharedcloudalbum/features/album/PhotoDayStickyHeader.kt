/*
 * Adds a pinned header for one day's photo group to a lazy list, showing the day's title and a
 * text toggle that selects or deselects that day's photos that are not queued. The selection is
 * shared through the caller's MutableState list. The label and the photos to add are decided from
 * the selectedUris and queuedIds sets rather than from the list, so the caller must keep those
 * sets in step with the selection and the queue.
 */
package com.qualazo.sharedcloudalbum.features.album

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.qualazo.sharedcloudalbum.core.DevicePhoto
import com.qualazo.sharedcloudalbum.designsystem.CloudAlbumColor
import com.qualazo.sharedcloudalbum.designsystem.CloudAlbumFont

/** Day header that stays pinned while its photos scroll, with a select-all toggle. */
@OptIn(ExperimentalFoundationApi::class)
internal fun LazyListScope.stickyDayHeader(
    group: PhotoDayGroup,
    queuedIds: Set<String>,
    selectedUris: Set<String>,
    selected: MutableState<List<DevicePhoto>>
) {
    stickyHeader {
        // Photos already queued for upload can't be selected.
        val selectable = group.photos.filterNot { queuedIds.contains(it.uri.toString()) }
        // This is false when nothing is selectable. For example, with 3 photos where 1 is queued
        // and the other 2 are in selectedUris, allSelected is true; if all 3 are queued, the label
        // offers selecting and the click is disabled.
        val allSelected = selectable.isNotEmpty() &&
            selectable.all { selectedUris.contains(it.uri.toString()) }
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(42.dp)
                .background(CloudAlbumColor.background)
                .padding(horizontal = 14.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // weight(1f) takes the spare row width, pushing the toggle to the row's end.
            Text(
                text = dayTitle(group.dayStart),
                modifier = Modifier.weight(1f),
                color = CloudAlbumColor.textPrimary,
                fontSize = 15.sp,
                fontWeight = FontWeight.SemiBold,
                fontFamily = CloudAlbumFont.family
            )
            Text(
                text = if (allSelected) "取消全选" else "全选",
                modifier = Modifier
                    .clickable(
                        enabled = selectable.isNotEmpty(),
                        onClick = {
                            val ids = selectable.map { it.uri.toString() }.toSet()
                            selected.value = if (allSelected) {
                                // Only this day's selectable URIs are removed, so selections from
                                // other days stay in the list.
                                selected.value.filterNot { ids.contains(it.uri.toString()) }
                            } else {
                                // Skipping photos already in selectedUris keeps the list free of
                                // duplicates. With 3 selectable photos and 1 already selected, 2
                                // are appended.
                                selected.value + selectable.filterNot {
                                    selectedUris.contains(it.uri.toString())
                                }
                            }
                        }
                    )
                    .padding(vertical = 8.dp),
                color = if (selectable.isEmpty()) {
                    // The dimmed color matches the disabled click when every photo is queued.
                    CloudAlbumColor.textTertiary
                } else {
                    CloudAlbumColor.interactive
                },
                fontSize = 14.sp,
                fontWeight = FontWeight.SemiBold,
                fontFamily = CloudAlbumFont.family
            )
        }
    }
}

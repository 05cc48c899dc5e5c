/*
 * Renders a centered empty-state block: a fixed 200dp decorative image above a short message in
 * the secondary text color, with 20dp between them.
 */
package com.qualazo.sharedcloudalbum.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.qualazo.sharedcloudalbum.R
import com.qualazo.sharedcloudalbum.designsystem.CloudAlbumColor
import com.qualazo.sharedcloudalbum.designsystem.CloudAlbumFont

/**
 * imageRes defaults to the bundled placeholder drawable, and callers can pass another drawable
 * resource id to change the picture.
 */
@Composable
fun EmptyStateView(
    message: String,
    imageRes: Int = R.drawable.empty_placeholder
) {
    Column(
        modifier = Modifier.fillMaxWidth(),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(20.dp)
    ) {
        // contentDescription is null, so accessibility services skip the image as decorative and
        // the message carries the meaning.
        Image(
            painter = painterResource(imageRes),
            contentDescription = null,
            modifier = Modifier
                .size(200.dp)
        )

        // The 240dp width cap makes long messages wrap into centered lines under the image instead
        // of spanning the screen.
        Text(
            text = message,
            modifier = Modifier
                .widthIn(max = 240.dp),
            color = CloudAlbumColor.textSecondary,
            textAlign = TextAlign.Center,
            style = TextStyle(
                fontSize = 14.sp,
                fontFamily = CloudAlbumFont.family
            )
        )
    }
}

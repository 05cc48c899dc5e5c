package com.qualazo.sharedcloudalbum

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.qualazo.sharedcloudalbum.designsystem.CloudAlbumFont
import com.qualazo.sharedcloudalbum.features.RootView

class MainActivity : ComponentActivity() {
    /**
     * Held as Compose state so RootView recomposes when onNewIntent delivers a new link while the
     * activity is alive.
     */
    private var pendingDeepLink by mutableStateOf<Uri?>(null)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Only a fresh start reads the launch link; after recreation it was already handled.
        if (savedInstanceState == null) pendingDeepLink = intent?.data
        enableEdgeToEdge()
        setContent {
            MaterialTheme(
                typography = Typography(
                    bodyLarge = CloudAlbumFont.body,
                    bodyMedium = CloudAlbumFont.body14
                )
            ) {
                // RootView receives the link plus a callback that clears it, so a handled link is
                // not processed again on recomposition (recreation is covered in onCreate).
                RootView(
                    pendingDeepLink,
                    { pendingDeepLink = null }
                )
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the stored intent so later reads of intent see this one, not the launch intent.
        setIntent(intent)
        pendingDeepLink = intent.data
    }
}

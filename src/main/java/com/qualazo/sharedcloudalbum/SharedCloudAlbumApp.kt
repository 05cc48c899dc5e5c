/*
 * Sets up process-wide singletons at startup and serves as Coil's ImageLoaderFactory. It also
 * passes session-expiry reports from the API client to the session store, which can then cancel
 * all uploads.
 */
package com.qualazo.sharedcloudalbum

import android.app.Application
import android.os.Handler
import android.os.Looper
import coil.ImageLoader
import coil.ImageLoaderFactory
import com.qualazo.sharedcloudalbum.core.ApiClient
import com.qualazo.sharedcloudalbum.core.MediaDiskCache
import com.qualazo.sharedcloudalbum.core.SessionDevice
import com.qualazo.sharedcloudalbum.core.SessionStore
import com.qualazo.sharedcloudalbum.core.UploadManager
import com.qualazo.sharedcloudalbum.core.WeChatAuthManager

class SharedCloudAlbumApp : Application(), ImageLoaderFactory {
    override fun onCreate() {
        super.onCreate()
        SessionDevice.initialize(this)
        MediaDiskCache.initialize(this)
        WeChatAuthManager.register(this)
        ApiClient.setSessionExpiredHandler { expiredToken ->
            Handler(Looper.getMainLooper()).post {
                // Uploads are cancelled only when expireIfMatching returns true for the reported
                // token.
                if (SessionStore.get(this).expireIfMatching(expiredToken)) {
                    UploadManager.cancelAll()
                }
            }
        }
    }

    override fun newImageLoader(): ImageLoader {
        return ImageLoader.Builder(this)
            // Ignore server cache headers and disable Coil's own disk cache.
            .respectCacheHeaders(false)
            .diskCache { null }
            .build()
    }
}

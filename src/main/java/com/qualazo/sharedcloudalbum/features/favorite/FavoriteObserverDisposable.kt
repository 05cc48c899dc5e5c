/*
 * Detaches the given lifecycle observer from its owner's lifecycle when the enclosing Compose
 * DisposableEffect is disposed, so the observer does not outlive the composition that registered
 * it.
 */
package com.qualazo.sharedcloudalbum.features.favorite

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

/** 生命周期观察者清理结果。 */
class FavoriteObserverDisposable(
        private val lifecycleOwner: LifecycleOwner,
        private val observer: LifecycleEventObserver
) : DisposableEffectResult {
    override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(observer)
    }
}

/*
 * Detaches a lifecycle observer from its owner when the Compose effect that added it is disposed.
 */
package com.pellavio.app.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

// DisposableEffectResult for lifecycle observer cleanup
class SparksPageLifecycleObserverDisposable(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver
) : DisposableEffectResult {
    override fun dispose() {
        // Removal uses the same observer instance, so the caller must pass the one it registered.
        lifecycleOwner.lifecycle.removeObserver(observer)
    }
}

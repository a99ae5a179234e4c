/*
 * Keeps the context, receiver, lifecycle owner and observer the caller registered, so a
 * DisposableEffect can return this one object and have both registrations undone together.
 */
package com.pellavio.app.ui.screens

import android.content.BroadcastReceiver
import android.content.Context
import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

// Unregisters the status receiver and the lifecycle observer when the effect leaves composition.
class TorSettingsReceiverDisposable(
    private val context: Context,
    private val receiver: BroadcastReceiver,
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    override fun dispose() {
        // The receiver must still be registered with this same context, because unregistering one
        // that is not registered throws IllegalArgumentException.
        context.unregisterReceiver(receiver)
        lifecycleOwner.lifecycle.removeObserver(observer)
    }
}

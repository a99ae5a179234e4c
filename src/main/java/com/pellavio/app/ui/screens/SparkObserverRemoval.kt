/*
 * Compose dispose result that detaches the given observer from the owner's lifecycle, so it stops
 * receiving lifecycle events after the screen leaves.
 */
package com.pellavio.app.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

/** Entfernt den Lifecycle-Observer beim Verlassen des Screens. */
class SparkObserverRemoval(
    private val owner: LifecycleOwner, private val observer: LifecycleEventObserver
) : DisposableEffectResult {
    override fun dispose() { owner.lifecycle.removeObserver(observer) }
}

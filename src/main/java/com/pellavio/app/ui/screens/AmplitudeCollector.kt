/*
 * Appends each emitted amplitude to a shared Compose list and drops the oldest entry once it
 * passes maxBars, keeping a rolling window.
 */
package com.pellavio.app.ui.screens

import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlinx.coroutines.flow.FlowCollector

internal class AmplitudeCollector(
    private val bars: SnapshotStateList<Float>,
    private val maxBars: Int
) : FlowCollector<Float> {
    override suspend fun emit(value: Float) {
        bars.add(value)
        if (bars.size > maxBars) {
            bars.removeAt(0)
        }
    }
}

/*
 * Collects the view model's live amplitude flow into bars, capped at maxBars, until the flow
 * completes or the coroutine is cancelled.
 */
package com.pellavio.app.ui.screens

import androidx.compose.runtime.snapshots.SnapshotStateList
import com.pellavio.app.ui.MainViewModel

private suspend fun collectRecordingAmplitude(
    viewModel: MainViewModel,
    bars: SnapshotStateList<Float>,
    maxBars: Int
) {
    viewModel.liveRecordingAmplitude.collect(
        collector = AmplitudeCollector(bars, maxBars)
    )
}

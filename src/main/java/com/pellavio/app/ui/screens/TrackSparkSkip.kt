package com.pellavio.app.ui.screens

import com.pellavio.app.data.network.CreatorContentResponse
import com.pellavio.app.ui.MainViewModel

/** Meldet das Ueberspringen eines Sparks (SKIP); Fehler werden ignoriert. */
internal suspend fun trackSparkSkip(viewModel: MainViewModel, spark: CreatorContentResponse, durationSec: Float) {
    // A failed report is dropped without retry, so callers need no error handling.
    try { viewModel.trackSparkInteraction(spark.id, "SKIP", durationSec) } catch (_: Exception) {}
}

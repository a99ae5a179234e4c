package com.pellavio.app.ui

import com.pellavio.app.data.network.SparkInteractionRequest
import timber.log.Timber

/**
 * Schickt ein Interaction-Event zu einem Spark an das Backend.
 *
 * Best-effort: Fehler werden nur geloggt und nicht weitergereicht.
 */
suspend fun MainViewModel.runTrackSparkInteraction(
    sparkId: String,
    interactionType: String,
    durationSeconds: Float?
) {
    try {
        // Each event carries the caller's current nearby gender and age from state.
        val body = SparkInteractionRequest(
            interactionType,
            durationSeconds,
            _myNearbyGender.value,
            _myNearbyAge.value
        )
        apiService.trackSparkInteraction(sparkId, body)
        // This is reached only if the call did not throw; otherwise a warning is logged.
        Timber.tag("LETHE_ALGO").d("Spark $sparkId: $interactionType (${durationSeconds}s)")
    } catch (e: Exception) {
        Timber.tag("LETHE_ALGO").w("trackSparkInteraction fehlgeschlagen: ${e.message}")
    }
}

/*
 * Revokes one media grant on the server and reports the outcome to an optional callback on the
 * main thread.
 */
package com.pellavio.app.ui

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import timber.log.Timber

/** Einen spezifischen Grant widerrufen. onResult: true wenn erfolgreich. */
suspend fun MainViewModel.revokeNocturnMediaGrantJob(
    grantId: String,
    onResult: ((Boolean) -> Unit)?
) {
    // Stays false unless the response is successful; a caught exception also leaves it false.
    var ok = false
    try {
        val r = apiService.revokeNocturnMediaGrant(grantId)
        ok = r.isSuccessful
    } catch (e: Exception) {
        Timber.tag("LETHE_NOCTURN_MEDIA").w("revokeNocturnMediaGrant: ${e.message}")
    }
    withContext(Dispatchers.Main) { onResult?.invoke(ok) }
}

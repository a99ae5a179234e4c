/*
 * Applies the received live key sync payload and completes the deferred with whether the result is
 * usable.
 */
package com.pellavio.app.ui

import kotlinx.coroutines.CompletableDeferred
import timber.log.Timber

internal suspend fun MainViewModel.completeLiveKeySync(
    androidPub: String,
    encryptedSyncKey: String,
    result: CompletableDeferred<Boolean>,
) {
    val usable = try {
        applyLiveKeySyncPayload(androidPub, encryptedSyncKey)
    } catch (e: Exception) {
        Timber.tag("LETHE_KEY_SYNC").e("key_sync_response Verarbeitung fehlgeschlagen: ${e.message}")
        // Any exception counts as unusable, so the deferred still completes with false and waiters
        // are not left suspended.
        false
    }
    result.complete(usable)
}

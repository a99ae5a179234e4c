/*
 * Shows a fixed error status message and logs the exception's message as a warning.
 */
package com.pellavio.app.ui

import timber.log.Timber

internal suspend fun MainViewModel.reportOnionAddressError(e: Exception) {
    _statusMessage.value = "Fehler beim Abrufen der .onion-Adresse."
    Timber.tag("MainViewModel").w("fetchOnionAddress: ${e.message}")
}

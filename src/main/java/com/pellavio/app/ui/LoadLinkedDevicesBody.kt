/*
 * Refreshes _linkedDevices from the API and, when the current user lacks a web shared secret,
 * derives one on the IO dispatcher from the first device with a long web public key; exceptions
 * are logged, not rethrown.
 */
package com.pellavio.app.ui

import com.pellavio.app.data.crypto.CryptoManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import timber.log.Timber

suspend fun MainViewModel.loadLinkedDevicesBody() {
    try {
        val response = apiService.getLinkedDevices()
        if (response.isSuccessful) {
            // A null body replaces the list with an empty one instead of keeping the previous
            // devices.
            _linkedDevices.value = response.body() ?: emptyList()
            val selfId = _currentUser.value?.userId
            if (selfId != null && !CryptoManager.hasWebSharedSecret(selfId)) {
                // First linked device that carries a full web public key
                _linkedDevices.value.firstOrNull {
                    // Keys of 80 characters or fewer are skipped, and the non-blank check is what
                    // the !! below relies on.
                    !it.webPublicKey.isNullOrBlank() && it.webPublicKey.length > 80
                }?.let { withContext(Dispatchers.IO) {
                    CryptoManager.deriveWebSharedSecret(selfId, it.webPublicKey!!)
                    Timber.tag("LETHE_E2EE").i("Self-Web-Secret abgeleitet (loadLinkedDevices)")
                }}
            }
        }
    } catch (e: Exception) {
        Timber.e(e, "Fehler beim Laden der verknüpften Geräte")
    }
}

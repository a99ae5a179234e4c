/*
 * Uploads the given ECDH key string through the view model's API service; any exception is logged
 * under LETHE_E2EE and not rethrown.
 */
package com.pellavio.app.ui

import com.pellavio.app.data.network.EcdhKeyUpdateRequest
import timber.log.Timber

class EcdhKeyUploader(
    private val viewModel: MainViewModel,
    private val ecdhPubKey: String
) {
    suspend fun run() {
        try {
            viewModel.apiService.updateEcdhKey(
                EcdhKeyUpdateRequest(ecdhPubKey)
            )
        } catch (e: Exception) {
            Timber.tag("LETHE_E2EE").e("ECDH-Upload fehlgeschlagen: ${e.message}")
        }
    }
}

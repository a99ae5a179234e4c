/*
 * Sends the lumis type name as an admin broadcast through the API service and logs the outcome.
 */
package com.pellavio.app.ui

import com.pellavio.app.ui.screens.LumisType
import timber.log.Timber

suspend inline fun sendAdminGlobalLumis(viewModel: MainViewModel, lumisType: LumisType) {
    try {
        viewModel.apiService.sendAdminLumisBroadcast(
            mapOf("lumis_type" to lumisType.name)
        )
        Timber.tag("LETHE_WS").d("Admin-Lumis gesendet: ${lumisType.name}")
    } catch (e: Exception) {
        // Errors are logged here and not rethrown to the caller.
        Timber.tag("LETHE_WS").e(e, "Admin-Lumis senden fehlgeschlagen")
    }
}

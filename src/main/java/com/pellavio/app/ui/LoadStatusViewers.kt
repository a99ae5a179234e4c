/*
 * Fetches the viewers of one status into the view model's flow; exceptions are logged, not
 * rethrown.
 */
package com.pellavio.app.ui

import timber.log.Timber

internal suspend fun MainViewModel.loadStatusViewers(statusId: String) {
    try {
        val resp = apiService.getStatusViewers(statusId)
        // A null body clears the list, while an unsuccessful response leaves the previous value in
        // place.
        if (resp.isSuccessful) _statusViewers.value = resp.body() ?: emptyList()
    } catch (e: Exception) {
        Timber.tag("LETHE_WS").e("StatusViewers laden fehlgeschlagen: ${e.message}")
    }
}

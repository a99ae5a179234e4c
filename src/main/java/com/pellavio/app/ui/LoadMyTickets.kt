/*
 * Refreshes _myTickets from the server; a null body yields an empty list, and errors leave it
 * unchanged.
 */
package com.pellavio.app.ui

import timber.log.Timber

internal suspend fun MainViewModel.loadMyTickets() {
    try {
        val r = apiService.getMyTickets()
        if (r.isSuccessful) _myTickets.value = r.body() ?: emptyList()
    } catch (e: Exception) {
        Timber.tag("LETHE_SUPPORT").w("loadMyTickets: ${e.message}")
    }
}

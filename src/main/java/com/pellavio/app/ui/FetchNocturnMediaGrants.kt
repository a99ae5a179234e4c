/*
 * Loads the Nocturn media grants, returning an empty list on an error status, a null body or a
 * logged exception, so callers never get null.
 */
package com.pellavio.app.ui

import com.pellavio.app.data.network.NocturnMediaGrantSummary
import timber.log.Timber

internal suspend fun MainViewModel.fetchNocturnMediaGrants(): List<NocturnMediaGrantSummary> {
    return try {
        val resp = apiService.listNocturnMediaGrants()
        if (resp.isSuccessful) resp.body() ?: emptyList() else emptyList()
    } catch (e: Exception) {
        Timber.tag("LETHE_NOCTURN_MEDIA").w("fetchNocturnMediaGrants: ${e.message}")
        emptyList()
    }
}

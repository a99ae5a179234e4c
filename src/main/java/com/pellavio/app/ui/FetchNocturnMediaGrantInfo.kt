/*
 * Fetches the Nocturn media grant for one request id, returning null on an error status, an empty
 * body or a logged exception.
 */
package com.pellavio.app.ui

import com.pellavio.app.data.network.NocturnMediaGrantInfo
import timber.log.Timber

internal suspend fun MainViewModel.fetchNocturnMediaGrantInfo(requestId: String): NocturnMediaGrantInfo? {
    return try {
        val resp = apiService.getNocturnMediaGrant(requestId)
        if (resp.isSuccessful) resp.body() else null
    } catch (e: Exception) {
        Timber.tag("LETHE_NOCTURN_MEDIA").w("fetchNocturnMediaGrantInfo: ${e.message}")
        null
    }
}

/*
 * Sends the query to the app's API for VIP matches and stores the response body, which may be
 * null, as the results.
 */
package com.pellavio.app.ui

import timber.log.Timber

/** VIP-Suche über den [apiService]. */
suspend fun MainViewModel.searchVip(query: String) {
    try {
        val resp = apiService.searchVip(query)
        // Unlike the GIPHY searches, the query is not trimmed and no loading flag is set.
        if (resp.isSuccessful) _vipSearchResults.value = resp.body()
    } catch (e: Exception) {
        Timber.tag("MainViewModel").e("searchVip fehlgeschlagen: ${e.message}")
    }
}

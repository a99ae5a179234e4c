/*
 * Fetches gaming history through the view model and stores a successful response's body in
 * entries, or an empty list when the body is null.
 */
package com.pellavio.app.ui.screens

import androidx.compose.runtime.MutableState
import com.pellavio.app.data.network.GamingHistoryEntry
import com.pellavio.app.ui.MainViewModel

internal suspend fun loadGameHistory(
    viewModel: com.pellavio.app.ui.MainViewModel,
    entries: MutableState<List<GamingHistoryEntry>>,
    loading: MutableState<Boolean>
) {
    try {
        val resp = viewModel.getGamingHistory()
        if (resp.isSuccessful) entries.value = resp.body() ?: emptyList()
    } catch (_: Exception) { } finally {
        // This runs in finally, so loading is cleared after a success, an unsuccessful response or
        // a swallowed exception; the last two leave entries unchanged.
        loading.value = false
    }
}

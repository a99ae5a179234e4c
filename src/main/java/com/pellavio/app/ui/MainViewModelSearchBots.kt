/*
 * Looks up public bots that match a query and hands the list to the callback.
 */
package com.pellavio.app.ui

import androidx.lifecycle.viewModelScope

import com.pellavio.app.data.network.BotPublicResponse

import kotlinx.coroutines.launch

import timber.log.Timber

internal fun MainViewModel.searchBots(query: String, onResult: (List<BotPublicResponse>) -> Unit) {
        viewModelScope.launch {
            try {
                val resp = apiService.searchBots(query)
                // Exceptions, failed responses and an empty body all yield an empty list, so the
                // caller can't tell no match from a failure.
                if (resp.isSuccessful) onResult(resp.body() ?: emptyList()) else onResult(emptyList())
            } catch (e: Exception) {
                Timber.tag("Bots").e(e, "Bot-Suche fehlgeschlagen")
                onResult(emptyList())
            }
        }
    }

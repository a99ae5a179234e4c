/*
 * Fetches the messages for one match and merges them into the current list, keeping local messages
 * that the server response lacks.
 */
package com.pellavio.app.ui

import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch
import timber.log.Timber

fun MainViewModel.loadNearbyMessages(matchId: String) {
    viewModelScope.launch {
        try {
            val response = apiService.getNearbyMessages(matchId)
            if (response.isSuccessful) {
                val fetched = response.body() ?: emptyList()
                val fetchedIds = fetched.map { it.id }.toSet()
                // Lokale Nachrichten behalten, die der Server (noch) nicht liefert
                val localPending = _nearbyMessages.value.filter { it.id !in fetchedIds }
                // When ids clash, the server copy replaces the local one. The merged list is
                // re-sorted by createdAt, so local messages fall back into time order.
                _nearbyMessages.value = (fetched + localPending).sortedBy { it.createdAt }
            }
        } catch (e: Exception) {
            Timber.tag("Nearby").e(e, "loadNearbyMessages fehlgeschlagen")
        }
    }
}

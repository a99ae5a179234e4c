/*
 * Limits status visibility to the given contacts. The IDs go to the server, then onto the cached
 * user as a JSON array, and an empty list is sent and stored as null, meaning visible to all.
 * Failures are only logged.
 */
package com.pellavio.app.ui

import androidx.lifecycle.viewModelScope
import com.google.gson.Gson
import com.pellavio.app.data.network.StatusPermittedRequest
import kotlinx.coroutines.launch
import timber.log.Timber

fun MainViewModel.updateStatusPermitted(contactIds: List<String>) {
    viewModelScope.launch {
        try {
            apiService.updateStatusPermitted(StatusPermittedRequest(ids = contactIds.ifEmpty { null }))
            // Without a cached user, the request has still been sent, but local state and the
            // message are skipped.
            val current = _currentUser.value ?: return@launch
            val updated = current.copy(
                statusPermitted = if (contactIds.isEmpty()) null
                else Gson().toJson(contactIds)
            )
            userDao.insertUser(updated)
            _currentUser.value = updated
            _statusMessage.value = if (contactIds.isEmpty()) "Status für alle Kontakte sichtbar."
            else "Status-Sichtbarkeit auf ${contactIds.size} Kontakte beschränkt."
        } catch (e: Exception) {
            Timber.tag("Privacy").e(e, "updateStatusPermitted fehlgeschlagen")
        }
    }
}

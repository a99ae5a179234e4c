/*
 * Fetches one contact's status into the single _contactStatus value, replacing any contact's
 * status shown before; a successful null body sets it to null.
 */
package com.pellavio.app.ui

import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch
import timber.log.Timber

fun MainViewModel.loadContactStatus(contactId: String) {
    viewModelScope.launch {
        try {
            val resp = apiService.getUserStatus(contactId)
            if (resp.isSuccessful) _contactStatus.value = resp.body()
        } catch (e: Exception) { Timber.tag("Contacts").e(e, "Status laden fehlgeschlagen") }
    }
}

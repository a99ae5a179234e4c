/*
 * Fetches one child's contacts and stores them under childId in _childContactsMap, logging HTTP
 * errors and exceptions with that id.
 */
package com.pellavio.app.ui

import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch
import timber.log.Timber

fun MainViewModel.loadChildContacts(childId: String) {
    viewModelScope.launch {
        try {
            val resp = apiService.getChildContacts(childId)
            if (resp.isSuccessful) {
                val raw = resp.body() ?: emptyList()
                // Adds or replaces only this child's entry, so other children's lists stay as they
                // are.
                _childContactsMap.value = _childContactsMap.value + (childId to raw)
            } else {
                Timber.tag("LETHE_FAMILY").w("loadChildContacts HTTP ${resp.code()} für child=$childId")
            }
        } catch (e: Exception) {
            Timber.tag("LETHE_FAMILY").e(e, "loadChildContacts fehlgeschlagen für child=$childId")
        }
    }
}

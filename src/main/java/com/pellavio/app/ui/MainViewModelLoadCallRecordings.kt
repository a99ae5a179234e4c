/*
 * Loads the call recordings into _callRecordings in a coroutine; a successful empty body clears
 * the list, and failed responses keep it unlogged.
 */
package com.pellavio.app.ui

import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch
import timber.log.Timber

fun MainViewModel.loadCallRecordings() {
    viewModelScope.launch {
        try {
            val resp = apiService.listCallRecordings()
            if (resp.isSuccessful) {
                _callRecordings.value = resp.body() ?: emptyList()
            }
        } catch (e: Exception) {
            Timber.tag("LETHE_REC").e(e, "loadCallRecordings fehlgeschlagen")
        }
    }
}

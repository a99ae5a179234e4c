/*
 * Loads creator applications from apiService into _myCreatorApplications. A successful response
 * without a body becomes an empty list.
 */
package com.pellavio.app.ui

import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch
import timber.log.Timber

fun MainViewModel.loadMyCreatorApplications() {
    viewModelScope.launch {
        try {
            val resp = apiService.getMyCreatorApplications()
            // A non-successful status keeps the previous list and logs nothing.
            if (resp.isSuccessful) _myCreatorApplications.value = resp.body() ?: emptyList()
        } catch (e: Exception) { Timber.tag("LETHE_CREATOR").w("loadMyCreatorApplications: ${e.message}") }
    }
}

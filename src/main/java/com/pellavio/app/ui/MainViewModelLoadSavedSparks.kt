/*
 * Fetches the user's saved sparks and, on a successful response, replaces the saved list on the
 * main thread; a null body becomes an empty list.
 */
package com.pellavio.app.ui

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import timber.log.Timber

suspend fun MainViewModel.loadSavedSparks() {
    try {
        val response = apiService.getSavedSparks()
        if (response.isSuccessful) {
            withContext(Dispatchers.Main) { _savedSparks.value = response.body() ?: emptyList() }
        }
    } catch (e: Exception) {
        Timber.tag("MainViewModel").e("loadSavedSparks: ${e.message}")
    }
}

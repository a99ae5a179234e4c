/*
 * Loads tokens into state, or an empty list for a null body, and failures silently keep the old
 * list.
 */
package com.pellavio.app.ui

suspend fun MainViewModel.loadIrisTokens() {
    try {
        val response = apiService.listIrisTokens()
        if (response.isSuccessful) {
            _irisTokens.value = response.body() ?: emptyList()
        }
    } catch (_: Exception) {
        // stiller Fehlschlag
    }
}

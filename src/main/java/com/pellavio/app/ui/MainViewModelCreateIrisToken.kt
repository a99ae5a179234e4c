/*
 * Asks the API to generate a token for the given package name and reports the outcome as text in
 * _irisActionMessage, reloading the token list after success.
 */
package com.pellavio.app.ui

import com.pellavio.app.data.network.IrisTokenGenerateRequest

internal suspend fun MainViewModel.createIrisToken(packageName: String): Unit {
    try {
        val response = apiService.createIrisToken(IrisTokenGenerateRequest(packageName))
        if (response.isSuccessful) {
            _irisActionMessage.value = "Token erzeugt ✓"
            loadIrisTokens()
        } else {
            _irisActionMessage.value = "Fehler: ${response.code()}"
        }
    } catch (e: Exception) {
        _irisActionMessage.value = "Fehler: ${e.message}"
    }
}

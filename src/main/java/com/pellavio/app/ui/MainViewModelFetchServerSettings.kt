/*
 * Asks the server for its settings and, on success, stores and persists the only-iris mode;
 * failures keep the previous value.
 */
package com.pellavio.app.ui

suspend fun MainViewModel.fetchServerSettings() {
    try {
        val response = apiService.getServerSettings()
        if (response.isSuccessful) {
            // A missing body or flag counts as false, so it turns the mode off.
            val onlyIris = response.body()?.onlyIris ?: false
            _onlyIrisMode.value = onlyIris
            persistOnlyIrisMode(onlyIris)
        }
    } catch (_: Exception) {
        // Fehler werden ignoriert, der bisherige Wert bleibt bestehen
    }
}

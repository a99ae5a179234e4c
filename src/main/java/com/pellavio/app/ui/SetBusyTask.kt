/*
 * Sends is_busy true to the API; any exception is ignored.
 */
package com.pellavio.app.ui

internal suspend fun MainViewModel.setBusyTask() {
    try {
        apiService.setBusy(mapOf("is_busy" to true))
    } catch (_: Exception) { /* non-fatal */ }
}

/*
 * Reports a status view to the server; any exception is swallowed.
 */
package com.pellavio.app.ui

internal suspend fun MainViewModel.recordStatusView(statusId: String) {
    try { apiService.viewStatus(statusId) } catch (e: Exception) {}
}

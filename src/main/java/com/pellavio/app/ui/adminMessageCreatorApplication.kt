/*
 * Sends an admin reply to a creator application and reports the outcome through the caller's
 * callbacks rather than view-model state.
 */
package com.pellavio.app.ui

import com.pellavio.app.data.network.CreatorApplicationReplyRequest

internal suspend fun MainViewModel.adminMessageCreatorApplication(applicationId: String, message: String, onSuccess: () -> Unit, onError: (String) -> Unit) {
    try {
        // Without a stored token it returns without calling either callback.
        val token = tokenManager.getToken() ?: return
        val response = apiService.adminMessageCreatorApplication(
            authHeader = "Bearer $token",
            applicationId = applicationId,
            request = CreatorApplicationReplyRequest(message = message)
        )
        if (response.isSuccessful) {
            // Refreshes the application list, then calls onSuccess.
            loadAdminCreatorApplications()
            onSuccess()
        } else {
            onError("Server-Fehler (${response.code()})")
        }
    } catch (e: Exception) {
        onError(e.message ?: "Unbekannter Fehler")
    }
}

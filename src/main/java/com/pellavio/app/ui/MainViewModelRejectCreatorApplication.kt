/*
 * Rejects a creator application through the admin review call with action "reject", reports the
 * result in the creator-application message, and reloads the list only after success; on any
 * exception the message shows the network error.
 */
package com.pellavio.app.ui

internal suspend fun MainViewModel.rejectCreatorApplication(applicationId: String, adminNote: String?) {
    try {
        // Without a token the function returns early and leaves the message unchanged.
        val token = tokenManager.getToken() ?: return
        // A null, empty or whitespace-only note is sent as null; any other note goes through
        // unchanged.
        val trimmedNote = adminNote?.takeIf { it.isNotBlank() }
        val response = apiService.adminReviewCreatorApplication(
            authorization = "Bearer $token",
            applicationId = applicationId,
            action = "reject",
            adminNote = trimmedNote,
        )
        if (response.isSuccessful) {
            _adminCreatorApplicationActionMessage.value = "Bewerbung abgelehnt."
            loadAdminCreatorApplications()
        } else {
            _adminCreatorApplicationActionMessage.value = "Fehler ${response.code()}"
        }
    } catch (e: Exception) {
        _adminCreatorApplicationActionMessage.value = "Netzwerkfehler: ${e.message}"
    }
}

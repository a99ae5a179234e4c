/*
 * Approves a creator application through the admin review call and writes a German status message,
 * reloading the application list on success.
 */
package com.pellavio.app.ui

internal suspend fun MainViewModel.runAdminApproveCreatorApplication(applicationId: String) {
    try {
        // Without a stored token nothing is sent and the message keeps its old value.
        val token = tokenManager.getToken() ?: return
        val r = apiService.adminReviewCreatorApplication("Bearer $token", applicationId, "approve")
        if (r.isSuccessful) {
            _adminCreatorApplicationActionMessage.value = "Bewerbung genehmigt."
            loadAdminCreatorApplications()
        } else {
            _adminCreatorApplicationActionMessage.value = "Fehler ${r.code()}"
        }
    } catch (e: Exception) {
        _adminCreatorApplicationActionMessage.value = "Netzwerkfehler: ${e.message}"
    }
}

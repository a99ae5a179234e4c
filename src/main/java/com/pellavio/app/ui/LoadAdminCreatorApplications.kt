/*
 * Loads creator applications for the admin view, optionally filtered by status. Each call raises
 * the loading flag and clears the previous error before requesting. The result list and any error
 * text go to separate state holders.
 */
package com.pellavio.app.ui

suspend fun MainViewModel.loadAdminCreatorApplications(status: String? = null) {
    _adminCreatorApplicationsLoading.value = true
    _adminCreatorApplicationsError.value = null
    try {
        val rawToken = tokenManager.getToken() ?: run {
            _adminCreatorApplicationsError.value = "Nicht eingeloggt"
            _adminCreatorApplicationsLoading.value = false
            return
        }
        val response = apiService.adminGetCreatorApplications("Bearer $rawToken", status = status)
        if (response.isSuccessful) {
            // A successful response without a body becomes an empty list.
            _adminCreatorApplications.value = response.body() ?: emptyList()
        } else {
            _adminCreatorApplicationsError.value = "Fehler ${response.code()}"
        }
    } catch (e: Exception) {
        _adminCreatorApplicationsError.value = "Netzwerkfehler: ${e.message}"
    } finally {
        // Also runs after the early return for a missing token, so the loading flag is always
        // reset.
        _adminCreatorApplicationsLoading.value = false
    }
}

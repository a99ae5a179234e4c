/*
 * Unblocks a user on the server and, on success, patches the cached search results instead of
 * searching again.
 */
package com.pellavio.app.ui

suspend fun adminUnblockUser(model: MainViewModel, userId: String) {
    try {
        val response = model.apiService.adminUnblockUser(userId)
        if (response.isSuccessful) {
            model._adminActionMessage.value = "User entsperrt ✓"
            // Only entries with a matching id are copied with isBlocked false.
            model._adminSearchResults.value = model._adminSearchResults.value.map {
                if (it.id == userId) it.copy(isBlocked = false) else it
            }
        } else model._adminActionMessage.value = "Fehler: ${response.code()}"
    } catch (e: Exception) { model._adminActionMessage.value = "Fehler: ${e.message}" }
}

/*
 * Requests a family invite while _familyLoading is true. On success it sets a message, reloads the
 * family status and hands the token to onSuccess. Otherwise it stores an error text and reports
 * it.
 */
package com.pellavio.app.ui

internal suspend fun MainViewModel.createFamilyInvite(
    onSuccess: (inviteToken: String) -> Unit,
    onError: (message: String) -> Unit,
) {
    _familyLoading.value = true
    try {
        val response = apiService.createFamilyInvite()
        if (response.isSuccessful) {
            val body = response.body()
            if (body != null) {
                _familyMessage.value = "Einladung erstellt"
                loadFamilyStatus()
                onSuccess(body.inviteToken)
            } else {
                // An empty body calls onError but leaves _familyError unchanged.
                onError("Leere Antwort vom Server")
            }
        } else {
            val msg = "Fehler ${response.code()}"
            _familyError.value = msg
            onError(msg)
        }
    } catch (e: Exception) {
        val msg = "Netzwerkfehler: ${e.message}"
        _familyError.value = msg
        onError(msg)
    } finally {
        // Loading is cleared on every path, including exceptions.
        _familyLoading.value = false
    }
}

/*
 * Sends a permission update for one child to the server. On success, the returned permissions
 * replace that child's entry in the permissions map, a confirmation message is set, and onSuccess
 * runs. HTTP or network failures set the family error and pass the same text to onError.
 */
package com.pellavio.app.ui

import com.pellavio.app.data.network.ChildPermissionsUpdateRequest

internal suspend fun MainViewModel.updateChildPermissions(
    childId: String,
    update: ChildPermissionsUpdateRequest,
    onSuccess: () -> Unit,
    onError: (String) -> Unit
) {
    _familyLoading.value = true
    try {
        val resp = apiService.updateChildPermissions(childId, update)
        if (resp.isSuccessful) {
            // A successful response with an empty body calls neither callback and changes no
            // state.
            resp.body()?.let {
                _childPermissionsMap.value = _childPermissionsMap.value + (childId to it)
                _familyMessage.value = "Berechtigungen gespeichert"
                onSuccess()
            }
        } else {
            val err = "Fehler beim Speichern (${resp.code()})"
            _familyError.value = err
            onError(err)
        }
    } catch (e: Exception) {
        val err = "Netzwerkfehler: ${e.message}"
        _familyError.value = err
        onError(err)
    } finally {
        _familyLoading.value = false
    }
}

/*
 * Extension on MainViewModel that asks the server to remove a family relation, keeping the family
 * loading flag set for the whole request and reporting the outcome through the two callbacks.
 */
package com.pellavio.app.ui

import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch

fun MainViewModel.deleteFamilyRelation(relationId: String, onSuccess: () -> Unit, onError: (String) -> Unit) {
    viewModelScope.launch {
        _familyLoading.value = true
        try {
            val res = apiService.deleteFamilyRelation(relationId)
            if (res.isSuccessful) {
                _familyMessage.value = "Verbindung getrennt"
                // On success, the cached child permissions are cleared and the family status is
                // reloaded before onSuccess runs.
                _myChildPermissions.value = null
                loadFamilyStatus()
                onSuccess()
            } else {
                onError("Fehler (${res.code()})")
            }
        } catch (e: Exception) {
            onError("Netzwerkfehler: ${e.message}")
        } finally {
            // The flag is reset on every path out of the try block.
            _familyLoading.value = false
        }
    }
}

/*
 * Loads one child's permissions into _childPermissionsMap under childId, raising _familyLoading
 * for the duration of the request.
 */
package com.pellavio.app.ui

import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch
import timber.log.Timber

fun MainViewModel.loadChildPermissions(childId: String) {
    viewModelScope.launch {
        _familyLoading.value = true
        try {
            val resp = apiService.getChildPermissions(childId)
            if (resp.isSuccessful) {
                // A null body keeps any permissions stored earlier for this child.
                resp.body()?.let { perm ->
                    _childPermissionsMap.value = _childPermissionsMap.value + (childId to perm)
                }
            } else {
                Timber.tag("LETHE_FAMILY").w("loadChildPermissions HTTP ${resp.code()} für child=$childId")
            }
        } catch (e: Exception) {
            Timber.tag("LETHE_FAMILY").e(e, "loadChildPermissions fehlgeschlagen für child=$childId")
        } finally {
            // Runs after success, HTTP errors and exceptions alike, so the flag is cleared after
            // every attempt.
            _familyLoading.value = false
        }
    }
}

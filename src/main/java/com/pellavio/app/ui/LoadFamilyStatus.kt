/*
 * Loads the family status around a loading flag and a cleared error. A successful, non-null body
 * is published to _familyStatus. For a child account whose parent has a relationId, it also calls
 * loadMyChildPermissions before the flag drops.
 */
package com.pellavio.app.ui

import timber.log.Timber

internal suspend fun MainViewModel.loadFamilyStatus() {
    _familyLoading.value = true
    // The error is cleared before each request so that a retry does not show a stale message.
    _familyError.value = null
    try {
        val response = apiService.getFamilyStatus()
        if (response.isSuccessful) {
            val body = response.body()
            if (body != null) {
                _familyStatus.value = body
                if (body.isChildAccount()) {
                    val parentInfo = body.parent
                    if (parentInfo?.relationId != null) {
                        loadMyChildPermissions()
                    }
                }
            }
        } else {
            // A non-2xx response is only logged, and the previously published status stays in
            // place.
            Timber.tag("LETHE_FAMILY").w("loadFamilyStatus HTTP ${response.code()}")
        }
    } catch (e: Exception) {
        Timber.tag("LETHE_FAMILY").e(e, "loadFamilyStatus fehlgeschlagen")
    } finally {
        // The finally block lowers the flag on success, on an HTTP error and on an exception.
        _familyLoading.value = false
    }
}

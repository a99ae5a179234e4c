/*
 * Replaces the blocked-user list with the server's list in a coroutine.
 */
package com.pellavio.app.ui

import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch
import timber.log.Timber

// ── Blockierte Benutzer ─────────────────────────────────────────────────────

fun MainViewModel.loadBlockedUsers() {
    viewModelScope.launch {
        try {
            val resp = apiService.getBlockedUsers()
            if (resp.isSuccessful) {
                // A successful empty body clears the list; a failed status keeps it unchanged and
                // is not logged.
                _blockedUsers.value = resp.body() ?: emptyList()
            }
        } catch (e: Exception) {
            Timber.tag("LETHE_BLOCK").w("loadBlockedUsers: ${e.message}")
        }
    }
}

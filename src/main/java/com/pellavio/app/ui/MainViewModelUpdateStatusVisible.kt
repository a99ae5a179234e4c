/*
 * Saves the status-visibility flag locally, then sends it to the server with the online-status and
 * read-receipt values from current preferences, since the request carries all three settings. A
 * network failure is only logged, and the local flag stays saved.
 */
package com.pellavio.app.ui

import androidx.lifecycle.viewModelScope
import com.pellavio.app.data.network.PrivacySettingsRequest
import kotlinx.coroutines.launch
import timber.log.Timber

fun MainViewModel.updateStatusVisible(visible: Boolean) {
    viewModelScope.launch {
        prefsRepository.setStatusVisible(visible)
        try {
            val prefs = _userPrefs.value
            apiService.updatePrivacySettings(
                PrivacySettingsRequest(
                    showOnlineStatus = prefs.showOnlineStatus,
                    readReceiptsEnabled = prefs.readReceiptsEnabled,
                    statusVisible = visible
                )
            )
        } catch (e: Exception) {
            Timber.tag("MainViewModel").e("updateStatusVisible fehlgeschlagen: ${e.message}")
        }
    }
}

package com.pellavio.app.ui

import androidx.lifecycle.viewModelScope
import com.pellavio.app.data.network.UnblockRequest
import kotlinx.coroutines.launch
import timber.log.Timber

/**
 * Entsperrt einen zuvor blockierten User beim Server und entfernt ihn
 * aus der lokalen Liste der blockierten User.
 */
fun MainViewModel.unblockUser(blockedId: String) {
    viewModelScope.launch {
        try {
            // The local list shrinks only if this call does not throw. On failure the user stays
            // blocked locally and no message is shown.
            apiService.unblockUser(UnblockRequest(blockedId = blockedId))
            _blockedUsers.value = _blockedUsers.value.filter { it.blockedId != blockedId }
            _statusMessage.value = "Nutzer entsperrt"
        } catch (e: Exception) {
            Timber.tag("LETHE_BLOCK").w("unblockUser: ${e.message}")
        }
    }
}

package com.pellavio.app.ui

import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch

/** Startet eine Instanz über die API und lädt danach die Instanzliste neu. */
fun MainViewModel.startInstance(id: String) {
    viewModelScope.launch {
        try {
            val token = tokenManager.getToken() ?: return@launch
            // A non-numeric id exits silently, with no request sent.
            val intId = id.toIntOrNull() ?: return@launch
            apiService.startInstance("Bearer $token", intId)
            // The refresh waits a fixed 4 s; any exception skips it without notice.
            kotlinx.coroutines.delay(4000)
            refreshInstances()
        } catch (_: Exception) {}
    }
}

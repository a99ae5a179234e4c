package com.pellavio.app.ui

import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch

/** P2P für einen einzelnen Kontakt ein- oder ausschalten (Kontaktmenü). */
fun MainViewModel.setP2pContactEnabled(userId: String, enabled: Boolean) {
    viewModelScope.launch { SetP2pContactEnabledCoroutine(this@setP2pContactEnabled, userId, enabled).invoke() }
}

/*
 * Fetches the contact-list animation name in a coroutine and stores it; failed responses and
 * exceptions keep the previous value.
 */
package com.pellavio.app.ui

import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch

// ── Animation ─────────────────────────────────────────────────────────────────

fun MainViewModel.loadAnimationState() {
    viewModelScope.launch {
        try {
            val resp = apiService.getAnimationState()
            if (resp.isSuccessful) {
                // A successful response with no body or no animation name stores "none".
                val name = resp.body()?.animation ?: "none"
                _contactListAnimation.value = name
            }
        } catch (e: Exception) { /* nicht kritisch */ }
    }
}

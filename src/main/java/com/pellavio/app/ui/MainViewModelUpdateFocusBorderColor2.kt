/*
 * Saves the second focus-chat border color through prefsRepository in a coroutine on
 * viewModelScope.
 */
package com.pellavio.app.ui

import androidx.lifecycle.viewModelScope

import kotlinx.coroutines.launch

// ── Fokus-Chat-Border Farbe 2 ─────────────────────────────────────────────────
fun MainViewModel.updateFocusBorderColor2(color: Int) = viewModelScope.launch {
    prefsRepository.updateFocusBorderColor2(color)
}

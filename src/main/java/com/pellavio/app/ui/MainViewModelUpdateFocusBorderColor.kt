/*
 * Stores the focus border colour value through prefsRepository inside viewModelScope, without
 * waiting.
 */
package com.pellavio.app.ui

import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch

fun MainViewModel.updateFocusBorderColor(color: Int) {
    viewModelScope.launch {
        prefsRepository.updateFocusBorderColor(color)
    }
}

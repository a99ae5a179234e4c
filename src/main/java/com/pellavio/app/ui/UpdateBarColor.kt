/*
 * Hands the bar color to prefsRepository in a viewModelScope coroutine, returning at once.
 */
package com.pellavio.app.ui

import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch

fun MainViewModel.updateBarColor(color: Int) {
    viewModelScope.launch {
        prefsRepository.updateBarColor(color)
    }
}

/*
 * Stores the dating radius in kilometres through prefsRepository inside viewModelScope, without
 * waiting.
 */
package com.pellavio.app.ui

import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch

fun MainViewModel.updateDatingRadius(km: Float) {
    viewModelScope.launch {
        prefsRepository.setDatingRadius(km)
    }
}

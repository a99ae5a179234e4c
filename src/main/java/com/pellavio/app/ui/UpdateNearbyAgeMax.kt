package com.pellavio.app.ui

import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch

/** Updates the maximum age filter for nearby discovery. */
internal fun MainViewModel.updateNearbyAgeMax(age: Int) {
    // This write runs in viewModelScope and stores the value as given.
    viewModelScope.launch {
        prefsRepository.setNearbyAgeMax(age)
    }
}

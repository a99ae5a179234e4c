package com.pellavio.app.ui

import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch

/** Updates the minimum age filter for nearby discovery. */
internal fun MainViewModel.updateNearbyAgeMin(age: Int) {
    // This write runs in viewModelScope and stores the value as given.
    viewModelScope.launch {
        prefsRepository.setNearbyAgeMin(age)
    }
}

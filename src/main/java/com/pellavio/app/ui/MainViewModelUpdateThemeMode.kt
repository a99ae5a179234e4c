/*
 * Passes the chosen theme mode to the preferences repository inside the view model's coroutine
 * scope.
 */
package com.pellavio.app.ui

import androidx.lifecycle.viewModelScope
import com.pellavio.app.data.local.ThemeMode
import kotlinx.coroutines.launch

fun MainViewModel.updateThemeMode(mode: ThemeMode) {
    viewModelScope.launch {
        prefsRepository.updateThemeMode(mode)
    }
}

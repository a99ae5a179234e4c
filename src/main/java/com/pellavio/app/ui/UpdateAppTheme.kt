/*
 * Passes the chosen AppTheme to prefsRepository from a viewModelScope coroutine, so callers never
 * wait on it.
 */
package com.pellavio.app.ui

import androidx.lifecycle.viewModelScope
import com.pellavio.app.data.local.AppTheme
import kotlinx.coroutines.launch

fun MainViewModel.updateAppTheme(theme: AppTheme) {
    viewModelScope.launch {
        prefsRepository.updateAppTheme(theme)
    }
}

package com.pellavio.app.ui.screens

import androidx.compose.material3.SnackbarHostState

/**
 * Shows the given error text in a snackbar and suspends until it is dismissed.
 */
private class ShowErrorSnackbar(private val snackbarHostState: SnackbarHostState, private val err: String) {
    suspend operator fun invoke() {
        snackbarHostState.showSnackbar(err)
    }
}

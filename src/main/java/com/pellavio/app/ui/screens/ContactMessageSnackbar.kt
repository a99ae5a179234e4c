/*
 * Shows any pending contact-screen message in a snackbar; a null message does nothing.
 */
package com.pellavio.app.ui.screens

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.State

import com.pellavio.app.ui.MainViewModel

suspend fun contactMessageSnackbar(contactSnackbarHostState: SnackbarHostState, contactScreenMessage: State<String?>, viewModel: MainViewModel) {
    contactScreenMessage.value?.let {
        contactSnackbarHostState.showSnackbar(it)
        // Runs only after showSnackbar returns, which is when the snackbar is dismissed.
        viewModel.clearContactScreenMessage()
    }
}

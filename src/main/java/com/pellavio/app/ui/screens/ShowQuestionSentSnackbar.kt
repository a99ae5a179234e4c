package com.pellavio.app.ui.screens

import androidx.compose.material3.SnackbarHostState

/**
 * Shows a fixed confirmation snackbar. It is a suspend call, so it needs a coroutine.
 */
internal class ShowQuestionSentSnackbar(private val snackbarHostState: SnackbarHostState) {
    suspend operator fun invoke() {
        snackbarHostState.showSnackbar("Frage gesendet")
    }
}

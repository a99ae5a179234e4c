/*
 * Represents a code load as in progress, finished, or failed with a message.
 */
package com.pellavio.app.ui.screens

internal sealed class CodeLoadState {
    object Loading : CodeLoadState()
    object Done : CodeLoadState()
    data class Error(val message: String) : CodeLoadState()
}

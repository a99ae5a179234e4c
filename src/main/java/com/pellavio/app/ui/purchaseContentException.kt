/*
 * Reports failure with the exception's message, or a fixed fallback text if that is null.
 */
package com.pellavio.app.ui

fun MainViewModel.purchaseContentException(onResult: (Boolean, String) -> Unit, e: Exception) {
    onResult(false, e.message ?: "Unbekannter Fehler")
}

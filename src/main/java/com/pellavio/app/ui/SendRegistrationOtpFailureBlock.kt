/*
 * Passes false and the exception's message, or a fixed fallback text, to onResult.
 */
package com.pellavio.app.ui

internal class SendRegistrationOtpFailureBlock(
    private val onResult: (Boolean, String) -> Unit,
    private val e: Exception
) {
    suspend fun run() {
                onResult(false, e.message ?: "Netzwerkfehler")
    }
}

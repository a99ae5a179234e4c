/*
 * Asks the API to send a temporary password by SMS to a phone number, passing the age along, and
 * reports success or an error message to onResult. There is no dispatcher switch, so onResult runs
 * on the same dispatcher as run().
 */
package com.pellavio.app.ui

import com.pellavio.app.data.network.SendPasswordViaSmsRequest

private class SendTempPasswordViaSmsBlock(
    private val viewModel: MainViewModel,
    private val phoneNumber: String,
    private val age: Int,
    private val onResult: (Boolean, String) -> Unit
) {
    suspend fun run() {
            try {
                val response = viewModel.apiService.sendTempPasswordViaSms(
                    SendPasswordViaSmsRequest(phoneNumber, age)
                )
                if (response.isSuccessful) {
                    onResult(true, "Temporäres Passwort wurde per SMS gesendet.")
                } else {
                    // Status 403 and 502 get their own messages, and any other failing code, for
                    // example 500, gives a message that contains that number.
                    val errMsg = when (response.code()) {
                        403 -> "Alter stimmt nicht überein."
                        502 -> "SMS konnte nicht gesendet werden."
                        else -> "Fehler (${response.code()})"
                    }
                    onResult(false, errMsg)
                }
            } catch (e: Exception) {
                onResult(false, "Netzwerkfehler: ${e.message}")
            }
    }
}

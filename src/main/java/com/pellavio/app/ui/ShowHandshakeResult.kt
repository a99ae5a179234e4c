/*
 * Turns a handshake request response into a contact-screen message, adding the HTTP code on
 * failure.
 */
package com.pellavio.app.ui

import retrofit2.Response

private suspend fun MainViewModel.showHandshakeResult(resp: Response<Map<String, String>>) {
    if (resp.isSuccessful) _contactScreenMessage.value = "Handshake-Anfrage gesendet"
    else _contactScreenMessage.value = "Handshake-Anfrage fehlgeschlagen (${resp.code()})"
}

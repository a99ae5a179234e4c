/*
 * Exchanges an amount of Styx for diamonds through the API, and copies the server's new Styx and
 * diamond balances into the view model's state only when the response is successful and its body
 * reports success. Each path ends in an onResult call with a flag and a message.
 */
package com.pellavio.app.ui

import timber.log.Timber

/** Tauscht Styx in Diamant um. Aktualisiert danach den lokalen Konto-Stand. */
suspend fun MainViewModel.convertStyxToDiamonds(
    amount: Int,
    onResult: (Boolean, String) -> Unit
) {
    try {
        val response = apiService.convertStyxToDiamonds(com.pellavio.app.data.network.StyxToDiamondsRequest(amount))
        if (response.isSuccessful) {
            val body = response.body()
            // A successful HTTP status can still carry an empty body or success=false, and both
            // count as failure.
            if (body != null && body.success) {
                _creatorStyxReceived.value = body.newStyxReceived
                _creatorDiamonds.value = body.newDiamonds
                // No dispatcher switch happens here, so the callback runs in the caller's
                // coroutine context.
                onResult(true, body.message)
            } else {
                onResult(false, body?.message ?: "Tausch fehlgeschlagen.")
            }
        } else {
            onResult(false, "Tausch fehlgeschlagen (${response.code()}).")
        }
    } catch (e: Exception) {
        Timber.tag("MainViewModel").e("convertStyxToDiamonds fehlgeschlagen: ${e.message}")
        onResult(false, "Netzwerkfehler. Bitte erneut versuchen.")
    }
}

/*
 * Requests a payout of the creator's diamonds with the given bank details and reports back through
 * onResult as a success flag plus a message to show. Only a successful reply whose body has
 * success set lowers the locally held diamond count.
 */
package com.pellavio.app.ui

import com.pellavio.app.data.network.CreatorPayoutRequest
import timber.log.Timber

/**
 * Fordert eine Auszahlung der Creator-Diamanten an.
 */
suspend fun MainViewModel.requestCreatorPayoutBlock(iban: String, name: String, email: String, onResult: (Boolean, String) -> Unit) {
        try {
            val response = apiService.requestCreatorPayout(
                CreatorPayoutRequest(iban, name, email)
            )
            if (response.isSuccessful) {
                val body = response.body()
                if (body != null && body.success) {
                    // The subtraction is clamped at zero: 50 held minus 80 deducted leaves 0, not
                    // -30.
                    _creatorDiamonds.value = (_creatorDiamonds.value - body.diamondsDeducted).coerceAtLeast(0)
                    onResult(true, body.message)
                } else {
                    onResult(false, body?.message ?: "Fehler bei der Auszahlung.")
                }
            } else {
                // The server's reason ("detail"), when it gives one, is what the creator sees.
                val detail = runCatching { org.json.JSONObject(response.errorBody()?.string().orEmpty()).optString("detail") }.getOrNull()
                // A blank detail, a missing detail or an error body that cannot be parsed gives
                // the generic text with the HTTP status code.
                onResult(false, detail?.ifBlank { null } ?: "Auszahlung fehlgeschlagen (${response.code()}).")
            }
        } catch (e: Exception) {
            Timber.tag("MainViewModel").e("requestCreatorPayout fehlgeschlagen: ${e.message}")
            onResult(false, "Netzwerkfehler. Bitte erneut versuchen.")
        }
    }

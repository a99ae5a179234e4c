/*
 * Asks the server to invite an existing account into the family and reports the outcome through
 * both the family state flows and the caller's callbacks. Loading is set before the call and
 * cleared in finally, so it resets after success, an HTTP error or an exception.
 */
package com.pellavio.app.ui

import androidx.lifecycle.viewModelScope
import com.pellavio.app.data.network.FamilyInviteExistingRequest
import kotlinx.coroutines.launch

fun MainViewModel.inviteExistingChild(
        phoneNumberOrFake: String,
        username: String,
        onSuccess: () -> Unit,
        onError: (String) -> Unit
    ) {
        viewModelScope.launch {
            _familyLoading.value = true
            try {
                val resp = apiService.inviteExistingChild(FamilyInviteExistingRequest(phoneNumberOrFake, username))
                if (resp.isSuccessful) {
                    _familyMessage.value = "Einladung wurde gesendet"
                    onSuccess()
                } else {
                    // Maps the status to a German message, for example 409 gives the family-link
                    // text and 500 gives "Fehler 500".
                    val msg = when (resp.code()) {
                        404 -> "Nutzer nicht gefunden"
                        409 -> "Account bereits mit einer Familie verknüpft"
                        else -> "Fehler ${resp.code()}"
                    }
                    _familyError.value = msg
                    onError(msg)
                }
            } catch (e: Exception) {
                val msg = "Netzwerkfehler: ${e.message}"
                _familyError.value = msg
                onError(msg)
            } finally {
                _familyLoading.value = false
            }
        }
    }

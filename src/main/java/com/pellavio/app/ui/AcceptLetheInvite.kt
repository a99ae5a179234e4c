package com.pellavio.app.ui

import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch
import timber.log.Timber

/**
 * Nimmt die Chat-Einladung eines Nearby-Treffers an: Die Nummer des Partners kommt aus seinem
 * öffentlichen Profil, an sie geht dann eine Kontaktanfrage wie bei [addContact]. Ist der Treffer
 * unbekannt oder das Profil ohne Nummer, meldet das nur die Statusmeldung.
 */
fun MainViewModel.acceptLetheInvite(matchId: String) {
    // The invite itself may already be cleared by the dialog, so the match list is asked first.
    val match = _nearbyMatches.value.firstOrNull { it.id == matchId }
        ?: pendingLetheInvite.value?.takeIf { it.id == matchId }
    viewModelScope.launch {
        val fakeNumber = match?.let { getUserProfile(it.partnerId)?.fakeNumber }
        if (fakeNumber.isNullOrBlank()) {
            Timber.tag("Nearby").w("acceptLetheInvite: keine Nummer für Treffer $matchId")
            _statusMessage.value = "Einladung konnte nicht angenommen werden"
            return@launch
        }
        addContact(fakeNumber)
    }
}

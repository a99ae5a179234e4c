package com.pellavio.app.ui

import timber.log.Timber

internal suspend fun MainViewModel.redeemInviteToken(token: String, creatorFakeNumber: String?) {
    try {
        val resp = apiService.redeemInvite(token)
        if (resp.isSuccessful) {
            val body = resp.body()
            // The server's creator number wins, and the passed-in number is only a fallback.
            // Without either, no contact is added.
            val creator = body?.creatorFakeNumber ?: creatorFakeNumber
            if (creator != null) addContact(creator)
            Timber.tag("MainViewModel").d("Einladung eingelöst: creator=$creator")
        }
    } catch (e: Exception) {
        Timber.tag("MainViewModel").e("redeemInviteToken fehlgeschlagen: ${e.message}")
    }
}

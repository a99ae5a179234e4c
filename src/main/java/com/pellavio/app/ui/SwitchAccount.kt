package com.pellavio.app.ui

import com.pellavio.app.data.local.ProfileManager
import timber.log.Timber

internal suspend fun MainViewModel.runSwitchAccount(profileKey: String) {
        val ctx = context
        val accounts = ProfileManager.getSavedAccounts(ctx)
        val acc = accounts.find { it.profileKey == profileKey }
        if (acc == null) { _statusMessage.value = "Account nicht gefunden."; return }

        // Passwortloser Wechsel: das gespeicherte Profil-Token wird direkt als aktives
        // Token gesetzt. Ohne gueltiges Token muss erneut mit Passwort angemeldet werden.
        if (!tokenManager.activateProfileToken(profileKey)) {
            _statusMessage.value = "Sitzung abgelaufen, bitte erneut mit Passwort anmelden."
            // Drops the stale account so it isn't offered again, then reloads the list.
            ProfileManager.removeSavedAccount(ctx, profileKey)
            loadSavedAccounts()
            return
        }

        ProfileManager.setActiveProfile(ctx, acc.fakeNumber)
        Timber.tag("MainViewModel").i("Account-Switcher: Wechsel zu ${acc.profileKey}, starte neu")
        // Neustart vormerken und den Prozess beenden.
        ProfileManager.markPendingRestart(ctx)
        // Nothing after this runs, so the active profile and pending-restart mark must be set
        // before it.
        android.os.Process.killProcess(android.os.Process.myPid())
    }

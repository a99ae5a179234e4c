package com.pellavio.app.ui

import android.content.Intent
import com.pellavio.app.NotificationHandler
import com.pellavio.app.data.local.ProfileManager
import timber.log.Timber

/** [keepSavedAccount]: signs out to sign in another account; this one stays saved to switch back to. */
suspend fun MainViewModel.logout(keepSavedAccount: Boolean = false) {
    // An empty profile name skips the per-profile token and saved-account cleanup below.
    val activeProfile = ProfileManager.getActiveProfile(context)
    userDao.clearUser()
    tokenManager.clearToken()
    if (activeProfile.isNotEmpty() && !keepSavedAccount) {
        tokenManager.clearProfileToken(activeProfile)
        // Gespeichertes Konto des aktiven Profils entfernen
        ProfileManager.removeSavedAccount(context, activeProfile)
        loadSavedAccounts()
    }
    webSocketManager.disconnect()

    // NotificationHandler beim Logout stoppen.
    try {
        // Stopping the service can throw; the failure is logged so logout still clears the user
        // state.
        context.stopService(Intent(context, NotificationHandler::class.java))
    } catch (e: Exception) {
        Timber.tag("MainViewModel").w("NotificationHandler stoppen fehlgeschlagen: ${e.message}")
    }

    _currentUser.value = null
    _statusMessage.value = "Abgemeldet"
    Timber.tag("MainViewModel").d("User ausgeloggt und Token gelöscht")
}

package com.pellavio.app.ui

import android.content.Context
import com.pellavio.app.data.local.ProfileManager

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import timber.log.Timber

/**
 * Löscht Account vollständig: Server → Lokale DB → Token → SharedPrefs → in-memory State.
 *
 * onResult(success, errorMessage) wird auf dem Main-Thread gerufen.
 */
internal suspend fun MainViewModel.deleteAccount(onResult: (success: Boolean, error: String?) -> Unit) {
    try {
        val resp = apiService.deleteAccount()
        // 404 = Account ist auf dem Server bereits nicht mehr vorhanden — lokal trotzdem aufräumen.
        if (!resp.isSuccessful && resp.code() != 404) {
            withContext(Dispatchers.Main) { onResult(false, "Fehler: ${resp.code()}") }
            return
        }
        // Server erfolgreich (oder bereits weg) → lokale Daten löschen
        webSocketManager.disconnect()
        // Local data is wiped only after the server delete succeeded or returned 404, so a failed
        // request leaves the account usable.
        userDao.clearUser()
        contactDao.clearAll()
        messageDao.clearAll()
        statusDao.clearAll()
        pollDao.clearAll()
        groupDao.clearAll()
        tokenManager.clearToken()
        // Das gelöschte Konto verschwindet auch aus den gespeicherten Konten (wie beim Abmelden)
        ProfileManager.getActiveProfile(context).takeIf { it.isNotEmpty() }?.let { profile ->
            tokenManager.clearProfileToken(profile)
            ProfileManager.removeSavedAccount(context, profile)
            loadSavedAccounts()
        }
        // Chat-Backgrounds Prefs leeren
        val wallpaperPrefs = context.getSharedPreferences("chat_backgrounds", Context.MODE_PRIVATE)
        wallpaperPrefs.edit().clear().apply()
        // pending_lumis Prefs leeren
        context.getSharedPreferences("pending_lumis", Context.MODE_PRIVATE).edit().clear().apply()
        // hidden_nearby_profiles Prefs leeren
        context.getSharedPreferences("hidden_nearby_profiles", Context.MODE_PRIVATE).edit().clear().apply()
        // secure_chat_token Prefs leeren
        context.getSharedPreferences("secure_chat_token", Context.MODE_PRIVATE).edit().clear().apply()
        // The user is reset before the callback, so observers already see the logged-out state.
        withContext(Dispatchers.Main) {
            _currentUser.value = null
            onResult(true, null)
        }
    } catch (e: Exception) {
        Timber.tag("MainViewModel").e("deleteAccount fehlgeschlagen: ${e.message}")
        // Steps completed before the exception stay done; the caller still gets failure.
        withContext(Dispatchers.Main) { onResult(false, e.message) }
    }
}

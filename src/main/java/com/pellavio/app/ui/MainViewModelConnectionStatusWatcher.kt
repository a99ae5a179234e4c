/*
 * Reacts to each connection status change: every switch to connected calls the catch-up steps in
 * sequence, then starts two background loads on the IO dispatcher.
 */
package com.pellavio.app.ui

import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import timber.log.Timber

/** Beobachtet den Verbindungsstatus und lädt nach (Re-)Connect Daten nach. */
suspend fun watchConnectionStatus(model: MainViewModel) {
    // False emissions are ignored.
    model.webSocketManager.connectionStatus.collect { isConnected ->
        if (isConnected) {
            Timber.tag("LETHE_WS").d("Verbunden – lade verpasste Nachrichten nach")
            model.syncMissedMessages()
            model.loadGroups()
            // Skipped when no chat is active.
            model._activeChatId.value?.let { model.restoreListenTogetherSession(it) }
            model.retryPendingMessages()
            model.syncChatFocusToServer()
            model.viewModelScope.launch(Dispatchers.IO) {
                // A failed request or an empty body counts as zero open games.
                val count = try { model.apiService.getSknChGames().body()?.size ?: 0 } catch (_: Exception) { 0 }
                model._sknChOpenGamesCount.value = count
            }
            // Partner-UMKs nachladen
            model.viewModelScope.launch(Dispatchers.IO) { model.loadPartnerUmks() }
        }
    }
}

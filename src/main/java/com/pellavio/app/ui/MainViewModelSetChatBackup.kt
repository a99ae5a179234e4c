package com.pellavio.app.ui

/**
 * Schaltet die Synchronisation des lokalen Nachrichten-Backups. Beim Aktivieren:
 * Server-Gate setzen und Initial-Backup starten. Beim Deaktivieren: laufendes Backfill
 * abbrechen, die Server-Kopie löschen und den lokalen Backup-Stand verwerfen.
 */
internal suspend fun setChatBackup(vm: MainViewModel, enabled: Boolean) {
    // The preference is saved before any server call, so it stays changed even when a later
    // request fails.
    vm.prefsRepository.setChatBackupEnabled(enabled)
    if (!enabled) {
        // Cancellation is only requested, not awaited; nothing happens when no job is set.
        vm.chatBackupBackfillJob?.cancel()
        vm._chatBackupProgress.value = -1f
        // Server-Kopie löschen; ein Fehler wird nur protokolliert.
        try { vm.apiService.purgeChatBackup() } catch (e: Exception) {
            timber.log.Timber.tag("ChatBackup").w("Chat-Backup-Purge fehlgeschlagen: ${e.message}")
        }
        // Lokalen Backup-Stand auf dem IO-Dispatcher verwerfen.
        kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.IO) {
            vm.clearLocalChatBackup()
        }
        return
    }
    // Aktivieren: Server-seitiges Gate setzen, dann Backfill starten (non-blocking).
    try {
        vm.apiService.updateChatBackupSetting(
            com.pellavio.app.data.network.ChatBackupToggleRequest(enabled = true)
        )
        // Reached only if the gate request did not throw; otherwise no backfill starts, though the
        // preference stays enabled.
        vm.startChatBackupBackfill()
    } catch (e: Exception) {
        timber.log.Timber.tag("ChatBackup").w("Server-Gate für Chat-Backup konnte nicht gesetzt werden: ${e.message}")
    }
}

package com.pellavio.app.ui

import android.net.Uri
import com.pellavio.app.data.BackupManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Internal: MainViewModel export flows. */

/**
 * Exports an encrypted Lethe backup to a user-chosen SAF file [outputUri], reporting
 * progress and the outcome back via [onResult].
 */
internal suspend fun MainViewModel.runFullBackupExport(
    password: String,
    outputUri: Uri,
    onResult: (Boolean, String) -> Unit
) {
    // Start from 0 so the bar does not show a value left over from an earlier run.
    _backupProgress.value = 0f
    val result = BackupManager.createBackup(
        context = context,
        password = password,
        outputUri = outputUri,
        userDao = userDao,
        contactDao = contactDao,
        messageDao = messageDao,
        groupDao = groupDao,
        groupSenderKeyDao = groupSenderKeyDao,
        pollDao = pollDao,
        tokenManager = tokenManager,
        prefsRepository = prefsRepository,
        onProgress = { progress -> _backupProgress.value = progress }
    )
    // -1 is the idle value and is set whatever the outcome, before handshake renewal runs.
    _backupProgress.value = -1f
    // Renew all contact handshakes after a successful backup export
    if (result.isSuccess) {
        // Handshakes are renewed only when the export succeeded; a failed export leaves them
        // untouched.
        renewAllContactHandshakesSilent()
    }
    // onResult is always invoked on the main dispatcher.
    withContext(Dispatchers.Main) {
        reportFullBackupResult(result, onResult)
    }
}

/*
 * Restores a password-protected backup from a URI and streams its progress into _backupProgress.
 * On success it renews all contact handshakes, then reports the outcome on the main thread.
 */
package com.pellavio.app.ui

import android.net.Uri

import com.pellavio.app.data.BackupManager

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun MainViewModel.importFullBackup(password: String, inputUri: Uri, onResult: (Boolean, String) -> Unit) {
        _backupProgress.value = 0.0f
        val result = BackupManager.restoreBackup(
            context, password, inputUri,
            userDao, contactDao, messageDao, groupDao, groupSenderKeyDao, pollDao, tokenManager, prefsRepository
        ) { progress -> _backupProgress.value = progress }
        // -1 is written once the restore returns, whether it succeeded or failed.
        _backupProgress.value = -1.0f
        if (result.isSuccess) renewAllContactHandshakesSilent()
        withContext(Dispatchers.Main) { onResult(result.isSuccess, result.exceptionOrNull()?.message ?: "") }
    }

/*
 * Builds an encrypted backup into a timestamped cache file, then uploads that file to Google Drive
 * through driveBackupProvider. Progress goes into _backupProgress: backup creation maps 0..1 to
 * 0..0.7, the upload maps 0..1 to 0.75..1, and -1 marks the end. Each failure path deletes the
 * file, resets progress and reports on the main thread; only a completed upload renews contact
 * handshakes.
 */
package com.pellavio.app.ui

import android.accounts.Account
import android.net.Uri
import com.pellavio.app.data.BackupManager
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import timber.log.Timber

/**
 * Creates an encrypted backup in the app cache, uploads it to Google Drive,
 * and reports progress/outcome via [onResult].
 */
internal suspend fun MainViewModel.runGoogleDriveExport(
    password: String,
    account: Account,
    onResult: (Boolean, String) -> Unit
) {
    _backupProgress.value = 0f

    // Create encrypted backup in the app cache
    val tempFile = File(context.cacheDir, "lethe_backup_gdrive_${System.currentTimeMillis()}.lethe")
    val tempUri = Uri.fromFile(tempFile)

    val backupResult = BackupManager.createBackup(
        context = context,
        password = password,
        outputUri = tempUri,
        userDao = userDao,
        contactDao = contactDao,
        messageDao = messageDao,
        groupDao = groupDao,
        groupSenderKeyDao = groupSenderKeyDao,
        pollDao = pollDao,
        tokenManager = tokenManager,
        prefsRepository = prefsRepository,
        onProgress = { progress -> _backupProgress.value = progress * 0.7f } // 70% for backup creation
    )

    if (backupResult.isFailure) {
        tempFile.delete()
        _backupProgress.value = -1f
        withContext(Dispatchers.Main) {
            reportBackupCreationFailure(backupResult, onResult)
        }
        // Returning here means a failed backup is never uploaded.
        return
    }

    // Upload to Google Drive
    _backupProgress.value = 0.75f
    // Upload progress 0.5 shows as 0.75 + 0.5 × 0.25 = 0.875.
    val uploadResult = driveBackupProvider.uploadBackup(
        context = context,
        account = account,
        file = tempFile,
        onProgress = { progress -> _backupProgress.value = 0.75f + progress * 0.25f } // 75–100%
    )

    // Runs before the result is checked, so the cache file is removed whether the upload succeeds
    // or fails.
    tempFile.delete()

    if (uploadResult.isFailure) {
        _backupProgress.value = -1f
        val e = uploadResult.exceptionOrNull()
        Timber.e(e, "Google Drive Upload fehlgeschlagen")
        withContext(Dispatchers.Main) {
            reportDriveUploadFailure(e, onResult)
        }
    } else {
        _backupProgress.value = -1f  // Finished
        // Renew all contact handshakes after the Google Drive backup
        renewAllContactHandshakesSilent()
        withContext(Dispatchers.Main) {
            reportDriveUploaded(onResult)
        }
    }
}

package com.pellavio.app.backup

import android.accounts.Account
import android.content.Context
import java.io.File

/**
 * Seam over the cloud drive that keeps encrypted backup files.
 *
 * Bound to [PlaystoreDriveBackupProvider] in [DriveBackupProviderModule].
 */
interface DriveBackupProvider {
    /**
     * Uploads [file] into the drive of [account], reporting progress from 0 to 1.
     * @return the stored file's name, or the failure.
     */
    suspend fun uploadBackup(
        context: Context,
        account: Account,
        file: File,
        onProgress: (Float) -> Unit
    ): Result<String>
}

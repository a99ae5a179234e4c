// STAND-IN: Google Drive cannot be had here. This replaces the Drive backend of
// [DriveBackupProvider]: each account's "drive" is a local folder in the app's private storage.
package com.pellavio.app.backup

import android.accounts.Account
import android.content.Context
import java.io.File
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Instead of a Drive upload, copies the file to filesDir/drive/<account name>, reporting progress
 * after each read and returning the file name.
 */
class PlaystoreDriveBackupProvider @Inject constructor() : DriveBackupProvider {

    override suspend fun uploadBackup(
        context: Context,
        account: Account,
        file: File,
        onProgress: (Float) -> Unit
    ): Result<String> = withContext(Dispatchers.IO) {
        runCatching {
            val folder = File(context.filesDir, "drive/${account.name}").apply { mkdirs() }
            val target = File(folder, file.name)
            val total = file.length().coerceAtLeast(1L)
            var copied = 0L
            file.inputStream().use { input ->
                target.outputStream().use { output ->
                    val buffer = ByteArray(64 * 1024)
                    while (true) {
                        val n = input.read(buffer)
                        if (n < 0) break
                        output.write(buffer, 0, n)
                        copied += n
                        onProgress(copied.toFloat() / total)
                    }
                }
            }
            target.name
        }
    }
}

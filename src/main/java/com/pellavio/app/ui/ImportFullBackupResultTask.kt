/*
 * Turns a finished import Result into a success flag and a user-facing message for onResult.
 */
package com.pellavio.app.ui

/** Meldet das Ergebnis von importFullBackup an den Aufrufer. */
internal class ImportFullBackupResultTask(
    private val result: Result<*>,
    private val onResult: (success: Boolean, message: String) -> Unit,
) {
    operator fun invoke() {
        // On failure it passes the exception message, or a fixed text when that message is null.
        if (result.isSuccess) onResult(true, "Backup erfolgreich wiederhergestellt")
        else onResult(false, result.exceptionOrNull()?.message ?: "Import fehlgeschlagen")
    }
}

package com.pellavio.app.ui

/**
 * Reports a failed backup-creation step (before upload). A missing exception message
 * appears as "null" in the reported text.
 */
internal fun reportBackupCreationFailure(
    result: Result<String>,
    onResult: (Boolean, String) -> Unit
) {
    // Meant for failed results only; a success would report the text "null".
    onResult(false, "Backup-Erstellung fehlgeschlagen: " + result.exceptionOrNull()?.message)
}

package com.pellavio.app.ui

/** Internal: MainViewModel backup-result reporting helpers. */

/** Reports the full-backup export outcome via [onResult]. */
internal fun reportFullBackupResult(
    result: Result<String>,
    onResult: (Boolean, String) -> Unit
) {
    // On success the message is the backup path; a null failure message becomes generic text.
    result.fold(
        onSuccess = { path -> onResult(true, path) },
        onFailure = { e ->
            onResult(false, "Backup fehlgeschlagen: " + (e.message ?: "Unbekannter Fehler"))
        }
    )
}

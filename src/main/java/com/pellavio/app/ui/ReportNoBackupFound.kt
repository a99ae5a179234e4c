/*
 * Signals failure through onResult when the server has no backup.
 */
package com.pellavio.app.ui

internal fun MainViewModel.reportNoBackupFound(onResult: (Boolean, String) -> Unit) {
                onResult(false, "Kein Backup auf dem Server gefunden.")
}

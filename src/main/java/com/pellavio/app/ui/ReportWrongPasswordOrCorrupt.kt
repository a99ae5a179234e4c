/*
 * Signals failure when the password is wrong or the backup is corrupt.
 */
package com.pellavio.app.ui

internal fun MainViewModel.reportWrongPasswordOrCorrupt(onResult: (Boolean, String) -> Unit) {
                        onResult(false, "Falsches Passwort oder beschädigtes Backup.")
}

/*
 * Reports a failed restore to onResult, quoting the exception's message.
 */
package com.pellavio.app.ui

internal fun MainViewModel.reportRestoreError(onResult: (Boolean, String) -> Unit, e: Exception) {
                onResult(false, "Wiederherstellungs-Fehler: ${e.message}")
}

/*
 * Signals a successful key restore by calling onResult with true.
 */
package com.pellavio.app.ui

internal fun MainViewModel.reportRestoreSucceeded(onResult: (Boolean, String) -> Unit) {
                        onResult(true, "Schlüssel erfolgreich wiederhergestellt.")
}

/*
 * Reports a failed backup fetch to the caller, quoting the response's HTTP status code.
 */
package com.pellavio.app.ui

internal fun MainViewModel.reportBackupHttpFailure(onResult: (Boolean, String) -> Unit, resp: retrofit2.Response<com.pellavio.app.data.network.KeyBackupResponse>) {
        onResult(false, "Backup konnte nicht abgerufen werden (HTTP ${resp.code()}).")
}

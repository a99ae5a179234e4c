package com.pellavio.app.ui

/** Übernimmt die Einstellung zur Überwachung aller Accounts. */
internal fun MainViewModel.applyMonitorAllAccounts(enabled: Boolean) {
    // This only updates the state; nothing else is started here.
    _monitorAllAccountsEnabled.value = enabled
}

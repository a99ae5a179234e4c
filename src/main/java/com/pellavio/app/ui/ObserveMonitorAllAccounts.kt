package com.pellavio.app.ui

import kotlinx.coroutines.flow.collectLatest

/** Beobachtet die Geräteeinstellung zur Überwachung aller Accounts. */
internal suspend fun MainViewModel.observeMonitorAllAccounts() {
    // There is no catch here, so a failing flow reaches the caller.
    prefsRepository.getMonitorAllAccountsFlow().collectLatest { applyMonitorAllAccounts(it) }
}

/*
 * Forwards the flag unchanged to prefsRepository, with no other effects.
 */
package com.pellavio.app.ui

suspend fun MainViewModel.setMonitorAllAccountsEnabled(enabled: Boolean) {
        prefsRepository.setMonitorAllAccountsEnabled(enabled)
    }

/*
 * Passes the given online state straight to updateOnlineStatus and stores nothing itself.
 */
package com.pellavio.app.ui

suspend fun MainViewModel.setAppForeground(effectiveOnline: Boolean) {
        updateOnlineStatus(effectiveOnline)
    }

/*
 * Wraps the view model's key backup info loading in a suspend method for coroutine callers.
 */
package com.pellavio.app

import com.pellavio.app.ui.loadKeyBackupInfo

class KeyBackupLoader(
    private val activity: MainActivity
) {
    suspend fun load() {
        activity.viewModel.loadKeyBackupInfo()
    }
}

/*
 * Forwards a suspend call to the activity view model's clearPendingSoundData.
 */
package com.pellavio.app

class ClearPendingSoundDataAction(
    private val activity: MainActivity,
) {

    suspend fun run() {
        activity.viewModel.clearPendingSoundData()
    }
}

/*
 * Suspending helper that clears the pending sound data held by the activity's view model.
 */
package com.pellavio.app

suspend fun clearPendingSound(activity: MainActivity) {
    activity.viewModel.clearPendingSoundData()
}

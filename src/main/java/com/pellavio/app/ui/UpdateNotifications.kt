/*
 * Stores the notifications-enabled flag in the view model's preference repository when invoked.
 */
package com.pellavio.app.ui

internal class UpdateNotifications(
    private val viewModel: MainViewModel,
    private val enabled: Boolean,
) {
    suspend operator fun invoke() {
        viewModel.prefsRepository.setNotificationsEnabled(enabled)
    }
}

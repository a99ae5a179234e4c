/*
 * Stores the nearby friendship-only flag in the view model's preference repository when invoked.
 */
package com.pellavio.app.ui

internal class UpdateNearbyFriendshipOnly(
    private val viewModel: MainViewModel,
    private val enabled: Boolean,
) {
    suspend operator fun invoke() {
        viewModel.prefsRepository.setNearbyFriendshipOnly(enabled)
    }
}

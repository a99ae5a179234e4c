/*
 * Stores the given nearby gender filter string in the view model's preference repository when
 * invoked.
 */
package com.pellavio.app.ui

internal class UpdateNearbyGenderFilter(
    private val viewModel: MainViewModel,
    private val filter: String,
) {
    suspend operator fun invoke() {
        viewModel.prefsRepository.setNearbyGenderFilter(filter)
    }
}

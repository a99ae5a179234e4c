/*
 * Saves the primary colour through the view model's preference repository when invoked.
 */
package com.pellavio.app.ui

internal class UpdatePrimaryColor(
    private val viewModel: MainViewModel,
    private val color: Int,
) {
    suspend operator fun invoke() {
        viewModel.prefsRepository.updatePrimaryColor(color)
    }
}

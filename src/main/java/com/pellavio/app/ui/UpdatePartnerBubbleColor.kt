/*
 * Saves the partner bubble colour through the view model's preference repository when invoked.
 */
package com.pellavio.app.ui

internal class UpdatePartnerBubbleColor(
    private val viewModel: MainViewModel,
    private val color: Int,
) {
    suspend operator fun invoke() {
        viewModel.prefsRepository.updateBubbleColorPartner(color)
    }
}

/*
 * Saves the partner bubble's second colour through the view model's preference repository when
 * invoked.
 */
package com.pellavio.app.ui

internal class UpdatePartnerBubbleSecondColor(
    private val viewModel: MainViewModel,
    private val color: Int,
) {
    suspend operator fun invoke() {
        viewModel.prefsRepository.updateBubbleColorPartner2(color)
    }
}

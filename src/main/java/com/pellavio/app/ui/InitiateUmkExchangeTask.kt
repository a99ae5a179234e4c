/*
 * Starts the UMK exchange with the given partner by delegating to the view model.
 */
package com.pellavio.app.ui

/** UMK-Austausch mit dem Partner anstoßen. */
internal class InitiateUmkExchangeTask(
    private val viewModel: MainViewModel,
    private val partnerId: String,
) {
    operator fun invoke() {
        viewModel.initiateUmkExchange(partnerId)
    }
}

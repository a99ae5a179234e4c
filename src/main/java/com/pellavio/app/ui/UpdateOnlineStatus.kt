/*
 * Each invocation passes the fixed value false to the view model's online-status update.
 */
package com.pellavio.app.ui

internal class UpdateOnlineStatus(
    private val viewModel: MainViewModel,
) {
    suspend operator fun invoke() {
        viewModel.updateOnlineStatus(false)
    }
}

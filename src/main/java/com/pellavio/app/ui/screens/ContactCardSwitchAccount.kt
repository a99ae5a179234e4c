/*
 * Invoking it asks the view model to switch to the account named by the foreign contact's
 * accountProfileKey.
 */
package com.pellavio.app.ui.screens

import com.pellavio.app.ui.MainViewModel

internal class ContactCardSwitchAccount(
    private val viewModel: MainViewModel,
    private val foreign: MainViewModel.ForeignContactDisplay
) : () -> Unit {
    override fun invoke() {
        viewModel.switchAccount(foreign.accountProfileKey)
    }
}

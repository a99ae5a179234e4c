/*
 * Forwards the contact id it receives to the view model's requestNavigateToContactStatus.
 */
package com.pellavio.app.ui.screens

import com.pellavio.app.ui.MainViewModel

internal class ContactCardStatus(
    private val viewModel: MainViewModel
) : (String) -> Unit {
    override fun invoke(contactId: String) {
        viewModel.requestNavigateToContactStatus(contactId)
    }
}

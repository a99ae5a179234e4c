/*
 * A no-argument callback that asks the view model to remove the captured NocTurn media grant by
 * its id.
 */
package com.pellavio.app.ui.screens

import com.pellavio.app.data.network.NocturnMediaGrantSummary
import com.pellavio.app.ui.MainViewModel

internal class NocturnGrantRemoveAction(
    private val viewModel: MainViewModel,
    private val grant: NocturnMediaGrantSummary,
) : () -> Unit {
    override fun invoke() {
        viewModel.removeNocturnMediaGrant(grant.id)
    }
}

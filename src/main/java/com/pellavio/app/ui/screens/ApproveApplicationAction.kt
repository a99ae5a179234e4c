/*
 * Binds one application's id into the approve callback, giving the card a no-argument action.
 */
package com.pellavio.app.ui.screens

import com.pellavio.app.data.network.CreatorApplicationResponse

internal class ApproveApplicationAction(
    private val onApprove: (String) -> Unit,
    private val app: CreatorApplicationResponse,
) : () -> Unit {
    override fun invoke() {
        onApprove(app.id)
    }
}

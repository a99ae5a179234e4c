/*
 * Wraps one pending invite as a no-argument click callback that passes that invite's relationId to
 * the cancel handler.
 */
package com.pellavio.app.ui.screens

import com.pellavio.app.data.network.FamilyPendingInvite

internal class CancelInviteAction(
    private val onCancelInvite: (String) -> Unit,
    private val invite: FamilyPendingInvite,
) : () -> Unit {
    override fun invoke() {
        onCancelInvite(invite.relationId)
    }
}

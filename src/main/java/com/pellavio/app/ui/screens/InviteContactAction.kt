/*
 * Adapts an invite callback into a no-argument lambda tied to one contact and its invited flag.
 */
package com.pellavio.app.ui.screens

import com.pellavio.app.data.local.ContactEntity

/**
 * Lambda wrapper for invite contact action.
 */
private class InviteContactAction(
    private val isAlreadyInvited: Boolean,
    private val onInviteContact: (String) -> Unit,
    private val contact: ContactEntity
) : () -> Unit {
    override fun invoke() {
        // For a contact already invited, this does nothing.
        if (!isAlreadyInvited) onInviteContact(contact.userId)
    }
}

/*
 * Fixes the child's childId, so a contact list only has to report a contact id and the desired
 * blocked state.
 */
package com.pellavio.app.ui.screens

import com.pellavio.app.data.network.FamilyChildEntry

private class ToggleContactBlockAction(
    private val onToggleContactBlock: (String, String, Boolean) -> Unit,
    private val child: FamilyChildEntry,
) : (String, Boolean) -> Unit {
    override fun invoke(contactId: String, nextBlocked: Boolean) {
        onToggleContactBlock(child.childId, contactId, nextBlocked)
    }
}

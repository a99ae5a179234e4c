/*
 * Binds one child entry so that a call with no arguments loads that child's permissions and
 * contacts.
 */
package com.pellavio.app.ui.screens

import com.pellavio.app.data.network.FamilyChildEntry

private class LoadChildAction(
    private val onLoadPermissions: (String) -> Unit,
    private val onLoadContacts: (String) -> Unit,
    private val child: FamilyChildEntry,
) : () -> Unit {
    override fun invoke() {
        // The permissions request fires first, then the contacts request, both keyed by childId.
        onLoadPermissions(child.childId)
        onLoadContacts(child.childId)
    }
}

/*
 * Adapts a two-argument update callback to a one-argument one by fixing the child's childId, so a
 * permissions editor only has to send the request.
 */
package com.pellavio.app.ui.screens

import com.pellavio.app.data.network.ChildPermissionsUpdateRequest
import com.pellavio.app.data.network.FamilyChildEntry

private class PermissionsUpdateAction(
    private val onUpdatePermissions: (String, ChildPermissionsUpdateRequest) -> Unit,
    private val child: FamilyChildEntry,
) : (ChildPermissionsUpdateRequest) -> Unit {
    override fun invoke(update: ChildPermissionsUpdateRequest) {
        onUpdatePermissions(child.childId, update)
    }
}

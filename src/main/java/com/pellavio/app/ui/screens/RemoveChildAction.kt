/*
 * Binds a child so that a call with no arguments removes it, passing relationId rather than
 * childId.
 */
package com.pellavio.app.ui.screens

import com.pellavio.app.data.network.FamilyChildEntry

private class RemoveChildAction(
    private val onRemoveChild: (String) -> Unit,
    private val child: FamilyChildEntry,
) : () -> Unit {
    override fun invoke() {
        onRemoveChild(child.relationId)
    }
}

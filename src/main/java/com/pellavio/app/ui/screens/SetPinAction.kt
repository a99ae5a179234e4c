/*
 * Fixes a child's childId, so a caller that supplies only a PIN triggers onSetPin for that child.
 */
package com.pellavio.app.ui.screens

import com.pellavio.app.data.network.FamilyChildEntry

private class SetPinAction(
    private val onSetPin: (String, String) -> Unit,
    private val child: FamilyChildEntry,
) : (String) -> Unit {
    override fun invoke(pin: String) {
        onSetPin(child.childId, pin)
    }
}

/*
 * Invoking it records its contact in the shared longPressContact state, and readers of that state
 * recompose with the new value.
 */
package com.pellavio.app.ui.screens

import androidx.compose.runtime.MutableState
import com.pellavio.app.data.local.ContactEntity

internal class ContactCardLongPress(
    private val contact: ContactEntity,
    private val longPressContact: MutableState<ContactEntity?>
) : () -> Unit {
    override fun invoke() {
        longPressContact.value = contact
    }
}

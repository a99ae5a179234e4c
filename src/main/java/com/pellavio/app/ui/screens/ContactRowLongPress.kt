/*
 * Invoking it overwrites the shared longPressContact state with this row's contact, replacing any
 * earlier value.
 */
package com.pellavio.app.ui.screens

import androidx.compose.runtime.MutableState
import com.pellavio.app.data.local.ContactEntity

internal class ContactRowLongPress(
    private val contact: ContactEntity,
    private val longPressContact: MutableState<ContactEntity?>
) : () -> Unit {
    override fun invoke() {
        longPressContact.value = contact
    }
}

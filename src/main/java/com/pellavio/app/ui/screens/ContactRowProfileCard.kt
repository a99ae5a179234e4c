/*
 * Invoking it sets the shared profileCardContact state to this contact, and composables observing
 * that state recompose with it.
 */
package com.pellavio.app.ui.screens

import androidx.compose.runtime.MutableState
import com.pellavio.app.data.local.ContactEntity

internal class ContactRowProfileCard(
    private val contact: ContactEntity,
    private val profileCardContact: MutableState<ContactEntity?>
) : () -> Unit {
    override fun invoke() {
        profileCardContact.value = contact
    }
}

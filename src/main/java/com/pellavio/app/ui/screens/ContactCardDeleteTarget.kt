/*
 * Invoking it stores its contact in the shared deleteTargetContact state, which any composable
 * reading that state then observes.
 */
package com.pellavio.app.ui.screens

import androidx.compose.runtime.MutableState
import com.pellavio.app.data.local.ContactEntity

internal class ContactCardDeleteTarget(
    private val contact: ContactEntity,
    private val deleteTargetContact: MutableState<ContactEntity?>
) : () -> Unit {
    override fun invoke() {
        deleteTargetContact.value = contact
    }
}

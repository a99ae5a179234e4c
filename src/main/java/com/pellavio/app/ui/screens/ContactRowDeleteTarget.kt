/*
 * Invoking it places its contact into the shared deleteTargetContact state, replacing any contact
 * stored there before.
 */
package com.pellavio.app.ui.screens

import androidx.compose.runtime.MutableState
import com.pellavio.app.data.local.ContactEntity

internal class ContactRowDeleteTarget(
    private val contact: ContactEntity,
    private val deleteTargetContact: MutableState<ContactEntity?>
) : () -> Unit {
    override fun invoke() {
        deleteTargetContact.value = contact
    }
}

/*
 * Invoking it first clears selectedDeleteId, dropping any earlier selection, then navigates to the
 * chat keyed by the contact's userId.
 */
package com.pellavio.app.ui.screens

import androidx.compose.runtime.MutableState
import com.pellavio.app.data.local.ContactEntity

internal class ContactCardOpenChat(
    private val onNavigateToChat: (String) -> Unit,
    private val contact: ContactEntity,
    private val selectedDeleteId: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        selectedDeleteId.value = null
        onNavigateToChat(contact.userId)
    }
}

/*
 * Invoking it resets selectedDeleteId to null before calling onNavigateToChat with the contact's
 * userId, so no selection outlives the navigation.
 */
package com.pellavio.app.ui.screens

import androidx.compose.runtime.MutableState
import com.pellavio.app.data.local.ContactEntity

internal class ContactRowOpenChat(
    private val onNavigateToChat: (String) -> Unit,
    private val contact: ContactEntity,
    private val selectedDeleteId: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        selectedDeleteId.value = null
        onNavigateToChat(contact.userId)
    }
}

/*
 * Passes a contact's notification settings to the notification helper inside a coroutine, so the
 * call returns before they are applied.
 */
package com.pellavio.app.ui

import androidx.lifecycle.viewModelScope
import com.pellavio.app.ContactNotificationSettings
import kotlinx.coroutines.launch

fun MainViewModel.saveContactNotificationSettings(
    contactId: String,
    contactName: String?,
    settings: ContactNotificationSettings,
) {
    viewModelScope.launch {
        notificationHelper.applyContactNotificationSettings(contactId, contactName, settings)
    }
}

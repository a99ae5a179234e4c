/*
 * Pushes a one-time snapshot of all stored contacts into the system contacts integration, but only
 * when the user preference enables it and write permission is granted.
 */
package com.pellavio.app.ui

import com.pellavio.app.contacts.LetheContactsIntegration
import kotlinx.coroutines.flow.first

internal suspend fun MainViewModel.runSyncContactsAppIntegration() {
    val prefs = prefsRepository.userPreferencesFlow.first()
    if (!prefs.contactsAppIntegration) return
    if (!LetheContactsIntegration.hasWritePermission(context)) return
    val contacts = contactDao.getAllContacts().first()
    LetheContactsIntegration.sync(context, contacts)
}

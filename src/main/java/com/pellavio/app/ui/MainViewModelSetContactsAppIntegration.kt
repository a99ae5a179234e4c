package com.pellavio.app.ui

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext
import com.pellavio.app.contacts.LetheContactsIntegration

/**
 * Toggle the Contacts-app integration. When enabling and write
 * permission is granted, syncs all stored contacts. When disabling,
 * removes the integration.
 */
internal suspend fun setContactsAppIntegration(vm: MainViewModel, enabled: Boolean) {
    // Saved even without write permission; enabling then stores the flag but syncs nothing.
    vm.prefsRepository.setContactsAppIntegration(enabled)
    withContext(Dispatchers.IO) {
        if (!enabled) {
            LetheContactsIntegration.removeIntegration(vm.context)
        } else if (LetheContactsIntegration.hasWritePermission(vm.context)) {
            // Takes one snapshot of the contact list; later changes are not synced by this call.
            val current = vm.contactDao.getAllContacts().first()
            LetheContactsIntegration.sync(vm.context, current)
        }
    }
}

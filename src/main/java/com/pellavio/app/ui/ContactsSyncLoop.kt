/*
 * Syncs the contacts app integration 2.5 s after contact data settles; collectLatest cancels
 * pending waits, so a burst of changes yields one sync.
 */
package com.pellavio.app.ui

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.collectLatest

class ContactsSyncLoop(private val viewModel: MainViewModel) {
    suspend fun run() {
        viewModel.contactDao.getAllContacts().collectLatest {
            delay(2500)
            viewModel.syncContactsAppIntegration()
        }
    }
}

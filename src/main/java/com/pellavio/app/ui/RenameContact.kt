package com.pellavio.app.ui

import com.pellavio.app.data.local.ContactEntity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Blank or whitespace-only input becomes a null alias, which resets the name.
 */
internal suspend fun MainViewModel.renameContactRequest(newAlias: String, contact: ContactEntity) {
    val alias = newAlias.trim().takeIf { it.isNotEmpty() }
    contactDao.updateAlias(contact.userId, alias)
    // The status is set on the main dispatcher only after the DAO update returns.
    withContext(Dispatchers.Main) {
        _statusMessage.value = if (alias == null) "Name zurückgesetzt" else "Name geändert"
    }
}

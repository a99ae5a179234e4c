/*
 * Wraps local contacts and foreign contact displays in one row type, so both can be listed and
 * sorted by the same text key.
 */
package com.pellavio.app.ui.screens

import com.pellavio.app.data.local.ContactEntity
import com.pellavio.app.ui.MainViewModel

internal sealed class ContactRowEntry {
    data class Local(val contact: ContactEntity) : ContactRowEntry()
    data class Foreign(val entry: MainViewModel.ForeignContactDisplay) : ContactRowEntry()

    /**
     * A local contact uses its custom alias if set, then its username, then its fake number.
     */
    val sortKey: String
        get() = when (this) {
            is Local -> contact.customAlias ?: contact.username ?: contact.fakeNumber
            is Foreign -> entry.displayName
        }
}

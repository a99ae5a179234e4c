/*
 * Builds a checkbox callback that adds the contact's userId to the shared selection list when
 * checked and removes it when unchecked.
 */
package com.pellavio.app.ui.screens

import androidx.compose.runtime.snapshots.SnapshotStateList
import com.pellavio.app.data.local.ContactEntity

internal fun PrivacyScreenContactToggle(selected: SnapshotStateList<String>, contact: ContactEntity): (Boolean) -> Unit =
    { checked -> if (checked) selected.add(contact.userId) else selected.remove(contact.userId) }

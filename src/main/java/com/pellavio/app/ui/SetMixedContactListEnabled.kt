/*
 * Saves the flag; enabling it also runs loadOtherAccountContacts, while disabling does not.
 */
package com.pellavio.app.ui

suspend fun MainViewModel.setMixedContactListEnabled(enabled: Boolean) {
        prefsRepository.setMixedContactListEnabled(enabled)
        if (enabled) loadOtherAccountContacts()
    }

package com.pellavio.app.ui

/** Setzt die Geräteeinstellung und lädt Kontakte anderer Accounts bei Bedarf nach. */
internal fun MainViewModel.applyMixedContactList(enabled: Boolean) {
    _mixedContactListEnabled.value = enabled
    // Only enabling triggers a load; disabling only updates the flag.
    if (enabled) loadOtherAccountContacts()
}

/*
 * Feeds each mixed-contact-list setting value to applyMixedContactList, which loads other
 * accounts' contacts when enabled.
 */
package com.pellavio.app.ui

import kotlinx.coroutines.flow.collectLatest

/** Beobachtet die globale lokale Kontaktliste-gemischt-Einstellung. */
internal suspend fun MainViewModel.observeMixedContactList() {
    prefsRepository.getMixedContactListFlow().collectLatest { applyMixedContactList(it) }
}

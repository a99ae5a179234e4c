/*
 * Sets the view model's status message to the fixed "Kontakt gelöscht" text.
 */
package com.pellavio.app.ui

internal fun MainViewModel.showContactDeleted() {
    _statusMessage.value = "Kontakt gelöscht"
}

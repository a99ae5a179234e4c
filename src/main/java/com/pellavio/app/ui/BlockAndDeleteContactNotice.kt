/*
 * Sets the status message confirming a user was blocked and the contact deleted.
 */
package com.pellavio.app.ui

internal fun MainViewModel.blockAndDeleteContactNotice() {
    _statusMessage.value = "Nutzer blockiert und Kontakt gelöscht"
}

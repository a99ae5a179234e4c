package com.pellavio.app.ui

import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch

/**
 * Passwort-Reset per E-Mail aus einem Klick heraus. Ohne Adresse ([email] null, die erste Anfrage)
 * schickt der Server den Code an die hinterlegte Adresse oder meldet "need_email"; onResult(status,
 * maskierte Adresse oder Fehlermeldung) wie bei [requestPasswordResetEmail].
 */
fun MainViewModel.requestPasswordResetEmail(phoneNumber: String, email: String?, onResult: (String, String) -> Unit) {
    viewModelScope.launch { requestPasswordResetEmail(phoneNumber, email.orEmpty(), onResult) }
}

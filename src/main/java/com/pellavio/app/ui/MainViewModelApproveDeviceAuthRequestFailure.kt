/*
 * Reports a failed device confirmation. It posts the failure text to the contact screen and, if a
 * callback was given, passes false with the same text.
 */
package com.pellavio.app.ui

/** Approve: Fehlschlag der Gerätebestätigung anzeigen und melden */
internal class MainViewModelApproveDeviceAuthRequestFailure(
    private val `$this`: MainViewModel,
    private val onResult: ((Boolean, String?) -> Unit)?
) {
    suspend fun run() {
        `$this`._contactScreenMessage.value = "Bestätigung fehlgeschlagen"
        onResult?.invoke(false, "Bestätigung fehlgeschlagen")
    }
}

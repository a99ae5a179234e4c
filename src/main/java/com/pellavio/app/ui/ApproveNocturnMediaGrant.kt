/*
 * Approves a NocTurn music-library access request and shows a German status text on the contact
 * screen, then reports success or failure to the optional callback on the main dispatcher.
 */
package com.pellavio.app.ui

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import timber.log.Timber

/** Approve a NocTurn request for access to the music library. */
internal suspend fun MainViewModel.approveNocturnMediaGrant(requestId: String, onResult: ((Boolean, String?) -> Unit)?) {
        try {
            val response = apiService.approveNocturnMediaGrant(requestId)
            withContext(Dispatchers.Main) {
                // The message is set before onResult is called, so the callback already sees the
                // updated screen text.
                if (response.isSuccessful) {
                    _contactScreenMessage.value = "NocTurn-Zugriff auf die Musikbibliothek wurde freigegeben"
                    onResult?.invoke(true, null)
                } else {
                    // A non-2xx response reports its HTTP code in the message.
                    val msg = "Freigabe fehlgeschlagen (${response.code()})"
                    _contactScreenMessage.value = msg
                    onResult?.invoke(false, msg)
                }
            }
        } catch (e: Exception) {
            Timber.tag("LETHE_NOCTURN_MEDIA").w("approveNocturnMediaGrant: ${e.message}")
            // Exceptions yield a fixed message without a code.
            withContext(Dispatchers.Main) {
                _contactScreenMessage.value = "Freigabe fehlgeschlagen"
                onResult?.invoke(false, "Freigabe fehlgeschlagen")
            }
        }
    }

/*
 * Posts a reply to one creator application. On a successful HTTP status it reloads the user's own
 * applications and then calls onSuccess; any other status or a thrown exception goes to onError.
 */
package com.pellavio.app.ui

import com.pellavio.app.data.network.CreatorApplicationReplyRequest
import kotlin.Exception

/**
 * Antwortet auf eine Creator-Bewerbung und lädt danach die eigenen Bewerbungen neu.
 */
suspend fun MainViewModel.replyToCreatorApplicationBlock(applicationId: String, message: String, onSuccess: () -> Unit, onError: (String) -> Unit) {
        // If the call throws, onError gets the exception's message, or a fixed fallback text when
        // that message is null.
        try {
            val response = apiService.replyToCreatorApplication(
                applicationId,
                CreatorApplicationReplyRequest(message)
            )
            if (response.isSuccessful) {
                loadMyCreatorApplications()
                onSuccess()
            } else onError("Server-Fehler (${response.code()})")
        } catch (e: Exception) { onError(e.message ?: "Unbekannter Fehler") }
    }

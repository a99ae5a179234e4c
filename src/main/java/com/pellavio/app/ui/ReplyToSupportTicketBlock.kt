/*
 * Posts a reply to one support ticket. On a successful HTTP status it reloads the user's own
 * tickets before calling onSuccess; otherwise onError gets a message.
 */
package com.pellavio.app.ui

import com.pellavio.app.data.network.SupportTicketReplyRequest
import kotlin.Exception

/**
 * Antwortet auf ein Support-Ticket und lädt danach die eigenen Tickets neu.
 */
suspend fun MainViewModel.replyToSupportTicketBlock(ticketId: String, message: String, onSuccess: () -> Unit, onError: (String) -> Unit) {
        try {
            val response = apiService.replyToSupportTicket(
                ticketId,
                SupportTicketReplyRequest(message)
            )
            if (response.isSuccessful) {
                loadMyTickets()
                onSuccess()
            } else {
                // The error text includes the HTTP status code, so a 404 shows as "Server-Fehler
                // (404)".
                onError("Server-Fehler (${response.code()})")
            }
        } catch (e: Exception) {
            // A null exception message falls back to the fixed text, so the callback never
            // receives null.
            onError(e.message ?: "Unbekannter Fehler")
        }
    }

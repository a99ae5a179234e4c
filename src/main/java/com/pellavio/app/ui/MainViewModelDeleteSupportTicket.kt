/*
 * Deletes a support ticket; on success it reloads the ticket list before calling onSuccess, while
 * HTTP errors and exceptions go to onError.
 */
package com.pellavio.app.ui

/** Suspending I/O for [MainViewModel.deleteSupportTicket]. */
internal suspend fun MainViewModel.deleteSupportTicket(
    ticketId: String,
    onSuccess: () -> Unit,
    onError: (String) -> Unit
) {
    try {
        val resp = apiService.deleteSupportTicket(ticketId)
        if (resp.isSuccessful) {
            loadMyTickets()
            onSuccess()
        } else {
            // For example, status 500 gives "Server-Fehler (500)".
            onError("Server-Fehler (${resp.code()})")
        }
    } catch (e: Exception) {
        onError(e.message ?: "Unbekannter Fehler")
    }
}

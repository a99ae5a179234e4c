/*
 * Updates a support ticket's status and reloads the ticket list without checking the response, and
 * swallows exceptions.
 */
package com.pellavio.app.ui

suspend fun adminUpdateSupportTicketStatus(model: MainViewModel, ticketId: String, status: String) {
    try {
        val token = model.tokenManager.getToken() ?: return
        model.apiService.adminUpdateSupportTicketStatus("Bearer $token", ticketId, mapOf("status" to status))
        model.loadAdminSupportTickets()
    } catch (_: Exception) {}
}

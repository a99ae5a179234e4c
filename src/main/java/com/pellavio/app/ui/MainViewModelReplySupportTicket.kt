/*
 * Sends an admin reply and new status for a support ticket, then reloads tickets after success;
 * failures only set the support message.
 */
package com.pellavio.app.ui

import com.pellavio.app.data.network.AdminSupportReplyRequest

internal suspend fun MainViewModel.replySupportTicket(ticketId: String, reply: String, newStatus: String) {
    try {
        // A missing token ends the call silently, with no message set.
        val token = tokenManager.getToken() ?: return
        val response = apiService.adminReplySupportTicket("Bearer $token", ticketId,
            AdminSupportReplyRequest(reply, newStatus))
        if (response.isSuccessful) {
            _adminSupportActionMessage.value = "Antwort gesendet"
            loadAdminSupportTickets()
        } else _adminSupportActionMessage.value = "Fehler beim Senden"
    } catch (e: Exception) { _adminSupportActionMessage.value = "Fehler: ${e.message}" }
}

/*
 * Shows a ticket's title on a single line, ending it with an ellipsis when it does not fit instead
 * of wrapping.
 */
package com.pellavio.app.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.style.TextOverflow

import com.pellavio.app.data.network.AdminSupportTicket

internal class SupportTicketTitle(private val ticket: AdminSupportTicket) {
    @Composable
    operator fun invoke() {
        Text(
            text = ticket.title,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )
    }
}

/*
 * Draws one support ticket row in a lazy list, followed by a divider; clicking the row writes that
 * ticket into the shared selectedTicket state.
 */
package com.pellavio.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import com.pellavio.app.data.network.AdminSupportTicket

internal class SupportTabItemContent(
    private val items: List<AdminSupportTicket>,
    private val selectedTicket: MutableState<AdminSupportTicket?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val ticket = items[index]
        // Selecting a row opens the ticket's detail view
        val onClick: () -> Unit = remember(ticket) { { selectedTicket.value = ticket } }
        SupportTicketListItem(ticket, onClick)
        HorizontalDivider()
    }
}

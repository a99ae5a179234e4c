/*
 * Renders the pending invite at a given list index inside a rounded card tinted with the theme's
 * surfaceVariant color. It hands the clipboard and a cancel action bound to that invite to
 * PendingInviteContent.
 */
package com.pellavio.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.unit.dp

import com.pellavio.app.data.network.FamilyPendingInvite

class ParentDashboardInviteItem(
    private val items: List<FamilyPendingInvite>,
    private val clipboard: ClipboardManager,
    private val onCancelInvite: (FamilyPendingInvite) -> Unit
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int
    ) {
        val invite = items[index]
        Card(
            shape = RoundedCornerShape(12.dp),
            colors = CardDefaults.cardColors(
                containerColor = MaterialTheme.colorScheme.surfaceVariant
            )
        ) {
            // The trailing lambda captures this invite, so cancelling from the content calls
            // onCancelInvite with the entry read at index.
            PendingInviteContent(invite, clipboard) { onCancelInvite(invite) }
        }
    }
}

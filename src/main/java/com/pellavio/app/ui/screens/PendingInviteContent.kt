/*
 * Renders one pending family invite as a row with an hourglass icon, a label above the raw invite
 * token, and two icon buttons. The copy button's handler is built from the clipboard and the
 * invite. The cancel button's handler is built from the callback and the invite. Each handler is
 * memoized with remember, so it keeps the same instance across recompositions until one of its
 * keys changes.
 */
package com.pellavio.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.HourglassEmpty
import androidx.compose.material3.IconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.pellavio.app.R
import com.pellavio.app.data.network.FamilyPendingInvite

@Composable
fun ColumnScope.PendingInviteContent(
    invite: FamilyPendingInvite,
    clipboard: androidx.compose.ui.platform.ClipboardManager,
    onCancelInvite: (String) -> Unit
) {
    Row(
        modifier = Modifier.padding(12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // The icon is decorative, so contentDescription is null and the label text carries the
        // meaning.
        Icon(Icons.Default.HourglassEmpty, contentDescription = null, tint = MaterialTheme.colorScheme.tertiary)
        // weight(1f) gives the text column the remaining width, which keeps both buttons at the
        // row's end.
        Column(Modifier.weight(1f)) {
            Text(
                text = stringResource(R.string.family_pending_label),
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.tertiary
            )
            // The token is shown as-is with no maxLines limit, so a long token wraps inside the
            // weighted column.
            Text(text = invite.inviteToken, style = MaterialTheme.typography.bodySmall, fontWeight = FontWeight.Medium)
        }
        IconButton(
            onClick = remember(clipboard, invite) { CopyInviteTokenAction(clipboard, invite) }
        ) { Icon(Icons.Default.ContentCopy, contentDescription = stringResource(R.string.family_copy_token)) }
        IconButton(onClick = remember(onCancelInvite, invite) { CancelInviteAction(onCancelInvite, invite) }) {
            Icon(Icons.Default.Close, contentDescription = stringResource(R.string.family_cancel_invite))
        }
    }
}

/*
 * Draws the copy icon next to the invite link, showing a check mark while the caller-owned
 * copiedLink state is true and a copy glyph otherwise.
 */
package com.pellavio.app.ui.screens

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.pellavio.app.R

/**
 * Copy-Icon neben dem Invite-Link (Checkmark nach Kopieren).
 */
internal class CopiedLinkIcon(private val copiedLink: MutableState<Boolean>) {
    @Composable
    operator fun invoke() {
        // The icon is fixed at 16dp, and its description comes from a string resource. Both
        // branches keep the same size and description, so only the glyph and colour change when
        // the state flips.
        Icon(
            imageVector = if (copiedLink.value) Icons.Default.Check else Icons.Default.ContentCopy,
            contentDescription = stringResource(R.string.account_invite_link_copy),
            modifier = Modifier.size(16.dp),
            tint = if (copiedLink.value) {
                MaterialTheme.colorScheme.primary
            } else {
                MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f)
            }
        )
    }
}

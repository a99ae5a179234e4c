/*
 * Shows a check button that commits the edited onion address, trimmed, through the caller's
 * callback; the caller owns both the stored address and the input state, so the button disappears
 * once they match.
 */
package com.pellavio.app.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun TorOnionIconButtonContent(
    onionAddress: String,
    onOnionAddressChange: (String) -> Unit,
    onionInput: MutableState<String>
) {
    // Only offer saving while the input differs from the stored address
    if (onionInput.value != onionAddress) {
        IconButton(
            onClick = { onOnionAddressChange(onionInput.value.trim()) }
        ) { Icon(Icons.Default.Check, "Speichern") }
    }
}

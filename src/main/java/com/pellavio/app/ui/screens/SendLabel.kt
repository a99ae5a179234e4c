/*
 * Chooses the label shown inside the send button from the selection count alone.
 */
package com.pellavio.app.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

internal class SendLabel(
    private val totalSelected: Int,
) {
    @Composable
    fun Content() {
        // With more than one target the count itself is shown in bold, e.g. 3 renders "3"; a count
        // of 1, 0 or below falls through to the send icon.
        if (totalSelected > 1) {
            Text(
                text = "$totalSelected",
                fontWeight = FontWeight.Bold,
                fontSize = 14.sp,
            )
        } else {
            Icon(Icons.AutoMirrored.Filled.Send, contentDescription = "Senden")
        }
    }
}

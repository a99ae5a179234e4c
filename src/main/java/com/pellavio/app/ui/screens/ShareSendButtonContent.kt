/*
 * Builds the inside of the share screen's send button: a send icon and a label that counts the
 * chosen targets. For example, a count of 1 reads "Senden", 3 reads "Senden (3)", and 0 reads
 * "Senden (0)".
 */
package com.pellavio.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The count is fixed at construction, so the caller builds a fresh instance when the selection
 * changes.
 */
internal class ShareSendButtonContent(
    private val totalSelected: Int,
) {
    /**
     * Declared as a RowScope extension, so it can only be called inside a row, such as a Button's
     * content.
     */
    @Composable
    fun RowScope.Content() {
        // No content description, because the label next to the icon already names the action.
        Icon(
            Icons.AutoMirrored.Filled.Send,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
        )
        Spacer(Modifier.width(8.dp))
        // The count is shown in brackets only when it is not exactly 1.
        Text(
            text = if (totalSelected == 1) "Senden" else "Senden ($totalSelected)",
            fontWeight = FontWeight.SemiBold,
            fontSize = 16.sp,
        )
    }
}

/*
 * Draws one tappable share-list row that offers posting to the user's own status. The caller owns
 * the selection: it passes the current state in as selected and receives every tap through
 * onClick. Both the row and its checkbox report to that same callback, so the toggled state lives
 * outside this composable.
 */
package com.pellavio.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Share-list row that posts the shared item as the user's own status. The 40.dp symbol with 16.dp
 * on each side puts the text at 72.dp, where the divider below it starts.
 */
@Composable
internal fun StatusShareItem(selected: Boolean, onClick: () -> Unit) {
    // The whole row is clickable, so a tap anywhere goes to onClick, not only a tap on the
    // checkbox. Padding comes after clickable, so the touch area includes the padding.
    Row(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 16.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            Modifier.size(40.dp).clip(CircleShape).background(MaterialTheme.colorScheme.primaryContainer),
            contentAlignment = Alignment.Center,
        ) {
            Icon(Icons.Default.AutoAwesome, contentDescription = null, tint = MaterialTheme.colorScheme.onPrimaryContainer)
        }
        Spacer(Modifier.width(16.dp))
        // Weight 1 gives the two text lines all the remaining width, which pushes the checkbox to
        // the row's end.
        Column(Modifier.weight(1f)) {
            Text("Mein Status", fontWeight = FontWeight.Medium, fontSize = 15.sp)
            Text("Als Status posten", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
        }
        // The new checked value is ignored. The box only forwards the tap, then shows whatever
        // selected value the caller passes back.
        Checkbox(checked = selected, onCheckedChange = { onClick() })
    }
}

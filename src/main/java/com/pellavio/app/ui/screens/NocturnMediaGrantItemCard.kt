/*
 * Shows one music library access grant as a card row, with an icon, the app name, optional device
 * and grant time lines, and a remove button. The card only reports the tap through onRemove; the
 * caller decides what removal means and updates the list.
 */
package com.pellavio.app.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Alarm
import androidx.compose.material.icons.filled.LinkOff
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.pellavio.app.data.network.NocturnMediaGrantSummary

/** Eine NocTurn-Freigabe der Musikbibliothek; [onRemove] widerruft sie. */
@Composable
internal fun NocturnMediaGrantItemCard(grant: NocturnMediaGrantSummary, onRemove: () -> Unit) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceVariant),
    ) {
        Row(Modifier.fillMaxWidth().padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
            Icon(Icons.Default.Alarm, contentDescription = null, tint = MaterialTheme.colorScheme.primary)
            Spacer(Modifier.width(12.dp))
            Column(Modifier.weight(1f)) {
                // A missing app name falls back to NocTurn, so the first line is always filled.
                Text(grant.appName ?: "NocTurn", style = MaterialTheme.typography.bodyLarge, fontWeight = FontWeight.SemiBold)
                // The device line is left out entirely when the name is null.
                grant.deviceName?.let { Text(it, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant) }
                // The grant time line appears only when formatDeviceTime returns a value for
                // grantedAt; otherwise it is omitted.
                formatDeviceTime(grant.grantedAt)?.let {
                    Text("Freigegeben: $it", style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
            }
            // The button has no confirmation step, so onRemove runs on the first tap.
            IconButton(onClick = onRemove) {
                Icon(Icons.Default.LinkOff, contentDescription = "Freigabe widerrufen", tint = MaterialTheme.colorScheme.error)
            }
        }
    }
}

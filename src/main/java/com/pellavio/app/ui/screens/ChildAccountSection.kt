/*
 * Shows one full-width row with an icon, a two-line caption and a switch bound to a MutableState
 * that the caller owns. The caption says that a parent must provide an invitation token for a
 * minor. Toggling the switch only flips that flag.
 */
package com.pellavio.app.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChildCare
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/** Kartenzeile mit Schalter, ob ein Kind-Konto angelegt wird. */
@Composable
fun ColumnScope.ChildAccountSection(isChildAccount: MutableState<Boolean>) {
    // Centring vertically keeps the 22 dp icon, the two caption lines and the switch aligned,
    // whatever the text height.
    Row(modifier = Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
        Icon(Icons.Default.ChildCare, null, Modifier.size(22.dp), MaterialTheme.colorScheme.primary)
        // The weight of 1f lets the text column take all width left after the icon and spacer, so
        // the switch sits at the row's end.
        Spacer(Modifier.width(10.dp)); Column(Modifier.weight(1f)) { Text("Kind-Konto", fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.bodyMedium)
        Text(text = "Für Minderjährige – Elternteil muss Einladungstoken bereitstellen", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall) }
        // The switch writes the new value straight into the shared state and checks nothing, such
        // as whether a token exists.
        Switch(checked = isChildAccount.value, onCheckedChange = { isChildAccount.value = it })
    }
}

/*
 * Shows a dialog where the user picks how push notifications reach the app, FCM or Iris, and
 * reports the choice through a callback. The dialog holds the pending selection in remembered
 * state that starts at FCM. The options list holds no state of its own: it receives the current
 * mode and reports taps back, so the dialog updates and recomposes. Each option is a bordered card
 * whose radio button and card surface fire the same click. When Iris is selected and IrisBridge
 * reports it as not installed, an extra button opens a download page through a view intent.
 */
package com.pellavio.app

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.pellavio.app.push.IrisBridge
import com.pellavio.app.push.PushTransport

/**
 * This is the target of the download button's view intent.
 */
private const val IRIS_PUSH_DOWNLOAD_URL = "https://downloads.example/iris.html"

/**
 * Lets the user choose the push transport. [onConfirm] is called with the selected mode.
 */
@Composable
fun PushTransportChoiceDialog(onConfirm: (PushTransport.Mode) -> Unit) {
    // The pending choice lives only in this state and is reported only through onConfirm. It uses
    // remember rather than rememberSaveable, so a configuration change resets it to FCM.
    var selected by remember { mutableStateOf(PushTransport.Mode.FCM) }
    // The dialog has no dismiss button. Back or an outside tap reports FCM whatever is pending, so
    // picking Iris and then pressing back still yields FCM.
    AlertDialog(
        onDismissRequest = { onConfirm(PushTransport.Mode.FCM) }, // Dismiss without a real choice resolves to the default
        confirmButton = {
            TextButton(onClick = { onConfirm(selected) }) { Text("Übernehmen") }
        },
        icon = { Icon(Icons.Default.Notifications, contentDescription = null) },
        title = { Text("Benachrichtigungen") },
        text = {
            Column(Modifier.verticalScroll(rememberScrollState())) {
                // The intro sits in a vertically scrolling column, so it and both long option
                // descriptions stay reachable when they exceed the dialog's height.
                Text(
                    "Damit Nachrichten und Anrufe auch ankommen, wenn Lethe geschlossen ist, braucht die App einen Benachrichtigungsdienst. " +
                        "Wähle, über welchen Weg Lethe dich erreichen soll – du kannst das jederzeit unter ⋮ → App-Einstellungen ändern.",
                    style = MaterialTheme.typography.bodyMedium,
                )
                Spacer(Modifier.height(12.dp))
                // Assigning selected recomposes the dialog, which passes the new mode back down.
                // The radio states and the download button then follow the latest tap.
                PushTransportOptions(selected = selected, onSelect = { selected = it })
            }
        },
    )
}

/**
 * The two transport options with an "Iris Download" action when Iris is selected but not installed.
 */
@Composable
fun PushTransportOptions(selected: PushTransport.Mode, onSelect: (PushTransport.Mode) -> Unit) {
    // The same context serves the Iris install check and starting the download activity.
    val context = LocalContext.current
    Column {
        // Each card's checked flag comes from comparing its mode with selected, so at most one of
        // the two cards shows as checked.
        PushTransportOption(
            title = "Google FCM-Dienst (zuverlässig)",
            badge = "Standard",
            description = "Benachrichtigungen kommen über die Google-Play-Dienste, die auf deinem Gerät ohnehin laufen. " +
                "Lethe muss dafür nicht dauerhaft im Hintergrund aktiv bleiben – kaum zusätzlicher Akkuverbrauch. " +
                "Nachrichteninhalte bleiben Ende-zu-Ende-verschlüsselt, Google sieht aber, wann eine Benachrichtigung zugestellt wird.",
            checked = selected == PushTransport.Mode.FCM,
            onClick = { onSelect(PushTransport.Mode.FCM) },
        )
        Spacer(Modifier.height(8.dp))
        PushTransportOption(
            title = "Iris Push (sehr zuverlässig bei LetheOS oder mit Root)",
            badge = null,
            description = "Offener, Google-unabhängiger Push-Dienst. Auf LetheOS bzw. mit Root läuft Iris als Systemdienst und " +
                "ist dort am zuverlässigsten. Auf normalen Geräten benötigt Iris die separate „Iris Push“-App – ohne sie hält " +
                "Lethe die Verbindung selbst, was mehr Akku verbraucht.",
            checked = selected == PushTransport.Mode.IRIS,
            onClick = { onSelect(PushTransport.Mode.IRIS) },
        )
        // The install check runs only when this list recomposes and is not observed in between.
        // Installing Iris while the dialog is open hides the button only after the next
        // recomposition. Selecting FCM hides it at once.
        if (selected == PushTransport.Mode.IRIS && !IrisBridge.isIrisInstalled(context)) {
            TextButton(onClick = {
                try {
                    // FLAG_ACTIVITY_NEW_TASK lets the start succeed even when the composition's
                    // context is not an Activity.
                    context.startActivity(
                        Intent(Intent.ACTION_VIEW, Uri.parse(IRIS_PUSH_DOWNLOAD_URL))
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                    )
                } catch (_: Exception) {
                    // No activity to open the link – ignore
                }
            }) { Text("Iris Download") }
        }
    }
}

/** One selectable option: radio indicator + title/badge + description. Tapping anywhere selects it. */
@Composable
private fun PushTransportOption(title: String, badge: String?, description: String, checked: Boolean, onClick: () -> Unit) {
    // Selection shows as a 2dp primary border when checked and a 1dp outline otherwise. The whole
    // card is clickable with the caller's onClick.
    OutlinedCard(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick),
        border = BorderStroke(
            width = if (checked) 2.dp else 1.dp,
            color = if (checked) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.outlineVariant,
        ),
        shape = RoundedCornerShape(12.dp),
    ) {
        Row(Modifier.padding(12.dp), verticalAlignment = Alignment.Top) {
            // The radio gets the same onClick, so tapping the indicator selects the option just as
            // tapping the card does.
            RadioButton(selected = checked, onClick = onClick)
            Column(Modifier.padding(start = 4.dp, top = 12.dp)) {
                Text(title, style = MaterialTheme.typography.bodyLarge, fontWeight = FontWeight.SemiBold)
                // A null badge omits the label entirely. The FCM option passes a badge, and the
                // Iris option passes null.
                if (badge != null) {
                    Text(badge, style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.primary)
                }
                Spacer(Modifier.height(4.dp))
                Text(description, style = MaterialTheme.typography.bodySmall)
            }
        }
    }
}

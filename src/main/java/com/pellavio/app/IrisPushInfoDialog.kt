/*
 * Shows a dialog recommending a shared push companion service and lets the user open its download
 * page in a browser or other viewer. The caller owns visibility: it composes the dialog while it
 * should show and hides it from onDismiss. That callback is the single exit, whether the user
 * confirms, picks the later button, presses back or taps outside. The existingInstall flag only
 * switches the body text, between a battery-focused appeal for installs already using the built-in
 * background service and a neutral explanation of both connection options.
 */
package com.pellavio.app

import android.content.Intent
import android.net.Uri
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.NotificationsActive
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.TextButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext

// Page opened by the dialog's confirm button.
private const val IRIS_DOWNLOAD_PAGE_URL = "https://download.example/iris.html"

/**
 * Recommends the "Iris Push" companion service; the confirm button opens its
 * download page, the dismiss button just closes the dialog.
 */
@Composable
fun IrisPushInfoDialog(
    /** True for an existing installation that currently runs the built-in
     *  background service; selects the wording of the dialog text. */
    existingInstall: Boolean = false,
    onDismiss: () -> Unit,
) {
    // The context is read here, during composition, because LocalContext.current can only be
    // accessed inside a composable, and the confirm button's onClick lambda is not one.
    val context = LocalContext.current
    // The confirm handler starts the ACTION_VIEW intent before calling onDismiss, so the dialog
    // closes only after the download page has been launched. With the default existingInstall of
    // false, the body shows the two-option explanation.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = {
                context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(IRIS_DOWNLOAD_PAGE_URL)))
                onDismiss()
            }) { Text("Iris Push herunterladen") }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text("Später") }
        },
        icon = { Icon(Icons.Filled.NotificationsActive, contentDescription = null) },
        title = { Text("Hintergrundverbindung") },
        text = {
            Text(if (existingInstall) {
                "Zum Schutz deines Akkus: Lethe nutzt aktuell seinen eingebauten " +
                    "Standard-Hintergrunddienst, um Nachrichten und Anrufe auch bei " +
                    "geschlossener App zuzustellen – das hält eine eigene Dauerverbindung " +
                    "offen und verbraucht dadurch mehr Akku als nötig.\n\n" +
                    "Installiere bitte den offenen „Iris Push“-Begleitdienst: eine einzige " +
                    "geteilte Verbindung für alle Iris-fähigen Apps auf dem Gerät, spürbar " +
                    "weniger Akkuverbrauch. Lethe erkennt ihn automatisch, sobald er läuft."
            } else {
                "Damit Nachrichten und Anrufe auch ankommen, wenn Lethe geschlossen ist, " +
                    "braucht die App eine dauerhafte Verbindung zum Server. Dafür gibt es " +
                    "zwei Wege:\n\n" +
                    "• Der offene „Iris Push“-Begleitdienst – eine einzige geteilte " +
                    "Verbindung für alle Iris-fähigen Apps auf dem Gerät, dadurch spürbar " +
                    "weniger Akkuverbrauch. Separate App, einmal installieren und einrichten.\n\n" +
                    "• Ohne diesen Dienst nutzt Lethe automatisch seinen eingebauten " +
                    "Standard-Hintergrunddienst – funktioniert ohne weiteres Zutun, " +
                    "verbraucht aber etwas mehr Akku, da Lethe dann seine eigene " +
                    "Verbindung allein hält.\n\n" +
                    "Das ist keine Pflichtentscheidung – Lethe funktioniert in beiden " +
                    "Fällen, du kannst Iris Push jederzeit nachträglich installieren."
            })
        },
    )
}

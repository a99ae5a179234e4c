package com.pellavio.app

import android.content.Intent
import android.net.Uri
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Cast
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext

/**
 * Hinweisdialog zum Lethe Mediaplayer. Der Bestätigen-Button öffnet die
 * Download-Seite im Browser und schließt den Dialog.
 */
@Composable
internal fun MediaPlayerInstallDialog(onDismiss: () -> Unit) {
    // Read during composition because the click lambda cannot read composition locals; it is used
    // there to start the browser activity.
    val context = LocalContext.current
    // Every exit calls onDismiss: back or outside tap, the close button, and the confirm button
    // after the download page is launched.
    AlertDialog(
        onDismissRequest = onDismiss,
        icon = { Icon(Icons.Default.Cast, contentDescription = null) },
        title = { Text("Lethe Mediaplayer nicht gefunden") },
        text = {
            Text(
                "Um Musik auf den Mediaplayer zu streamen, installiere zuerst " +
                    "den Lethe Mediaplayer auf dem Zielgerät (z. B. dem Auto-Tablet) " +
                    "und öffne anschließend diesen Link erneut. Die aktive Wiedergabe " +
                    "wird dann automatisch übergeben und der Player startet mit dem Titel."
            )
        },
        confirmButton = {
            TextButton(onClick = {
                context.startActivity(
                    android.content.Intent(
                        android.content.Intent.ACTION_VIEW,
                        Uri.parse("https://mediaplayer-download.example/Cast_mediaplayer.html"),
                    ),
                )
                onDismiss()
            }) { Text("APK / F-Droid") }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text("Schließen") }
        },
    )
}

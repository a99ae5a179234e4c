package com.pellavio.app

import android.content.ActivityNotFoundException
import android.content.Context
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
 * Öffnet den Lethe Mediaplayer (Begleit-App, die Musik auf ein anderes Gerät wie ein Auto-Tablet
 * streamt). Die Methoden liefern false, wenn der Player nicht installiert ist oder sich nicht
 * starten lässt; der Aufrufer zeigt dann den Installationshinweis.
 */
object MediaPlayerLauncher {

    /**
     * Paketname des Mediaplayers. Platzhalter: Die Begleit-App ist im Code nirgends benannt, der
     * echte Name muss hier eingetragen werden (und unter <queries> im Manifest stehen, sonst sieht
     * Android 11+ das Paket nicht).
     */
    const val MEDIA_PLAYER_PACKAGE = "com.pellavio.mediaplayer"
    const val EXTRA_PLAYLIST_ID = "playlist_id"
    const val EXTRA_STREAM_URL = "stream_url"

    /** Startet den Player mit einer Playlist (Deep-Link `media_player_playlist`). */
    fun openWithPlaylistId(context: Context, playlistId: String): Boolean =
        launch(context) { putExtra(EXTRA_PLAYLIST_ID, playlistId) }

    /** Übergibt dem Player einen Stream, den er sofort abspielt. */
    fun openWithStreamUrl(context: Context, streamUrl: String): Boolean =
        launch(context) { putExtra(EXTRA_STREAM_URL, streamUrl) }

    private fun launch(context: Context, addExtras: Intent.() -> Unit): Boolean {
        // Null when the package is missing (or hidden from us by package visibility).
        val intent = context.packageManager.getLaunchIntentForPackage(MEDIA_PLAYER_PACKAGE) ?: return false
        intent.addExtras()
        // The context may be the application context, which can only start activities in a new task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        return try {
            context.startActivity(intent)
            true
        } catch (e: ActivityNotFoundException) {
            false
        }
    }
}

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

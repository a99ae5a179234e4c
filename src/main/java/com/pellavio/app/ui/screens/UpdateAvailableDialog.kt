/*
 * Shows a dialog while the view model's available update is non-null, with the version line, an
 * optional changelog and buttons to download or put the hint off. Tapping outside and the later
 * button both call snoozeUpdate. The download button clears the update info itself and hands the
 * server address to another app through a view intent.
 */
package com.pellavio.app.ui.screens

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.SystemUpdate
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.pellavio.app.ui.MainViewModel
import com.pellavio.app.ui.snoozeUpdate

/**
 * Hinweis auf eine neue Version ([MainViewModel.availableUpdate]) mit ihren Neuerungen.
 * "Herunterladen" öffnet die APK-Adresse des Servers, "Später" stellt den Hinweis zurück.
 */
@Composable
internal fun UpdateAvailableDialog(viewModel: MainViewModel) {
    val update by viewModel.availableUpdate.collectAsState()
    // A null update renders nothing, so the dialog vanishes as soon as the collected state turns
    // null.
    val info = update ?: return
    val context = LocalContext.current
    AlertDialog(
        onDismissRequest = { viewModel.snoozeUpdate() },
        icon = { Icon(Icons.Default.SystemUpdate, contentDescription = null) },
        title = { Text("Update verfügbar") },
        text = {
            Column {
                Text("Version ${info.version} ist da.")
                // A missing or blank changelog adds neither the spacer nor the text, so the body
                // is just the version line.
                info.changelog?.takeIf { it.isNotBlank() }?.let {
                    Spacer(Modifier.height(8.dp))
                    Text(it, style = MaterialTheme.typography.bodySmall)
                }
            }
        },
        confirmButton = {
            // Without an address there is nothing to download; the hint can only be put off.
            val url = info.url?.takeIf { it.isNotBlank() }
            if (url != null) {
                // Clears the update info before starting the activity, so the dialog closes even
                // if the launch throws. runCatching drops failures such as no app being able to
                // open the address. FLAG_ACTIVITY_NEW_TASK lets the intent start from the
                // composition's context.
                Button(onClick = {
                    viewModel._updateInfo.value = null
                    runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
                }) { Text("Herunterladen") }
            }
        },
        dismissButton = { TextButton(onClick = { viewModel.snoozeUpdate() }) { Text("Später") } },
    )
}

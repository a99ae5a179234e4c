/*
 * Renders one saved account as a fixed-width avatar tile in a lazy list, with a small settings
 * button that opens a dialog for re-authenticating that account. LoginAccountItem holds the
 * account list and the MainViewModel, and its invoke is called with a list index to draw that
 * entry. A tap on the tile calls switchProfile, and the dialog's confirm button calls
 * refreshProfileAuth. Whether the dialog is open is local remembered state, separate for each
 * profile key.
 */
package com.pellavio.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.pellavio.app.data.local.ProfileManager
import com.pellavio.app.ui.MainViewModel

internal class LoginAccountItem(
    private val items: List<ProfileManager.SavedAccount>,
    private val viewModel: MainViewModel,
) {
    /**
     * Callable as a composable with the lazy item scope and the index of the entry to draw.
     */
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // The index must be within items, or the lookup throws before anything is drawn.
        val profile = items[index]
        // Keyed by profileKey, so if this slot comes to show a different account the open flag
        // starts false again instead of carrying over.
        var showAccountActions by remember(profile.profileKey) { mutableStateOf(false) }

        // A tap on the tile switches profile, but the settings button handles its own click, so
        // tapping it opens the dialog instead.
        Column(
            modifier = Modifier.width(76.dp).clickable { viewModel.switchProfile(profile.profileKey) },
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The avatar and the settings button share this box so the button can sit on the
            // avatar's corner.
            Box(contentAlignment = Alignment.TopStart) {
                // Null, empty and whitespace-only URLs all get the placeholder, so a URL of " "
                // shows the person icon instead of a failed image load.
                if (!profile.profileImageUrl.isNullOrBlank()) {
                    AsyncImage(
                        model = profile.profileImageUrl,
                        contentDescription = profile.displayName,
                        modifier = Modifier.size(56.dp).clip(CircleShape),
                    )
                } else {
                    // The placeholder is the same 56dp circle as the loaded image, so the tile
                    // layout does not change between the two cases.
                    Box(
                        modifier = Modifier.size(56.dp).clip(CircleShape)
                            .background(MaterialTheme.colorScheme.primaryContainer),
                        contentAlignment = Alignment.Center,
                    ) {
                        Icon(
                            imageVector = Icons.Default.Person,
                            contentDescription = null,
                            tint = MaterialTheme.colorScheme.onPrimaryContainer,
                        )
                    }
                }

                // A 20dp button drawn over the top-end corner of the 56dp avatar, with a
                // surface-coloured circle behind it so it stands out against the image; it only
                // sets the flag and does not call the view model.
                IconButton(
                    onClick = { showAccountActions = true },
                    modifier = Modifier.size(20.dp).align(Alignment.TopEnd)
                        .background(MaterialTheme.colorScheme.surface, CircleShape),
                    enabled = true,
                ) {
                    Icon(imageVector = Icons.Default.Settings, contentDescription = null, modifier = Modifier.size(14.dp))
                }
            }

            Spacer(modifier = Modifier.height(4.dp))
            // One line only, so long names cannot make some tiles taller than others.
            Text(text = profile.displayName, maxLines = 1, style = MaterialTheme.typography.labelSmall)

            if (showAccountActions) {
                // Dismissing from outside and the back button both only clear the flag. Confirm
                // clears the flag first and then calls refreshProfileAuth, so the dialog closes
                // whatever that call does.
                AlertDialog(
                    onDismissRequest = { showAccountActions = false },
                    title = { Text("Nastavení účtu") },
                    text = {
                        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                            Text(profile.displayName, style = MaterialTheme.typography.titleSmall)
                            Text(
                                "Pokud zvolíš aktualizaci, účet se přihlásí novým kódem. Pokud uloženou relaci selhal, zobrazí se nové QR k párování.",
                                style = MaterialTheme.typography.bodySmall,
                            )
                        }
                    },
                    confirmButton = {
                        TextButton(onClick = {
                            showAccountActions = false
                            viewModel.refreshProfileAuth(profile.profileKey)
                        }) { Text("Aktualizovat") }
                    },
                    dismissButton = {
                        TextButton(onClick = { showAccountActions = false }) { Text("Zpět") }
                    },
                )
            }
        }
    }
}

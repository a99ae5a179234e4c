/*
 * Lays out the scrollable body of group editing from one GroupEntity snapshot plus state objects
 * owned by the caller. Nothing here changes group data. The avatar writes its URL into the
 * fullscreen state, the three rows raise their dialog or sheet flags, and the image button starts
 * the launcher whose result the caller handles.
 */
package com.pellavio.app.ui.screens

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Group
import androidx.compose.material.icons.filled.PhotoCamera
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.ListItem
import androidx.compose.material3.TextButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.pellavio.app.data.local.GroupEntity
import com.pellavio.app.ui.MainViewModel

/**
 * Body of the group edit screen: the group image (a tap shows it large, "Bild ändern" picks a new
 * one), the name, the description and the members. Each row only sets its flag; the dialogs and the
 * sheet are drawn by the screen that owns the flags.
 */
class GroupEditContent(
    private val viewModel: MainViewModel,
    private val groupId: String,
    private val currentGroup: GroupEntity,
    private val imagePickerLauncher: ManagedActivityResultLauncher<String, Uri?>,
    private val groupEditFullscreenImageUrl: MutableState<String?>,
    private val showNameEditDialog: MutableState<Boolean>,
    private val showDescEditDialog: MutableState<Boolean>,
    private val showMembersSheet: MutableState<Boolean>,
) {
    /**
     * The invoke operator lets a holder call an instance directly as content(padding).
     */
    @Composable
    operator fun invoke(padding: PaddingValues) {
        // Padding comes before verticalScroll, so the caller's insets stay outside the scrolling
        // area while the whole body scrolls on short screens.
        Column(Modifier.fillMaxSize().padding(padding).verticalScroll(rememberScrollState())) {
            Column(Modifier.fillMaxWidth().padding(16.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                // A null groupImageUrl gives a null imageUrl. A stored path is turned into a full
                // URL by toAbsoluteUrl.
                val imageUrl = currentGroup.groupImageUrl?.let { viewModel.toAbsoluteUrl(it) }
                // Clicks are disabled without an image, so tapping the placeholder avatar does
                // nothing. A tap stores the URL, and GroupEditScreen shows
                // GroupEditFullscreenImage while it is non-null.
                Box(Modifier.clickable(enabled = imageUrl != null) { groupEditFullscreenImageUrl.value = imageUrl }) {
                    ContactlistAvatar(imageUrl, currentGroup.name, viewModel, size = 112.dp)
                }
                Spacer(Modifier.height(8.dp))
                TextButton(onClick = { imagePickerLauncher.launch("image/*") }) {
                    Icon(Icons.Default.PhotoCamera, null)
                    // The leading spaces stand in for a gap between the icon and the text.
                    Text("  Bild ändern")
                }
            }
            HorizontalDivider()
            ListItem(
                leadingContent = { Icon(Icons.Default.Edit, null) },
                overlineContent = { Text("Gruppenname") },
                headlineContent = { Text(currentGroup.name) },
                modifier = Modifier.clickable { showNameEditDialog.value = true },
            )
            ListItem(
                leadingContent = { Icon(Icons.Default.Description, null) },
                overlineContent = { Text("Beschreibung") },
                headlineContent = { Text(currentGroup.description?.takeIf { it.isNotBlank() } ?: "Keine Beschreibung") },
                modifier = Modifier.clickable { showDescEditDialog.value = true },
            )
            ListItem(
                leadingContent = { Icon(Icons.Default.Group, null) },
                headlineContent = { Text("Mitglieder (${currentGroup.memberCount})") },
                modifier = Modifier.clickable { showMembersSheet.value = true },
            )
            HorizontalDivider()
            Text(
                "Bild, Name und Beschreibung sehen alle Mitglieder.",
                modifier = Modifier.padding(16.dp),
            )
        }
    }
}

/*
 * Renders the bottom bar of the share screen through a class whose invoke() emits a Compose column
 * with a thumbnail of the shared image, a caption placeholder, a send button and a recipient
 * label. Every input arrives through the constructor. The selection is held in snapshot sets and
 * mutable states, so reads during composition and at click time see the current choice. One click
 * handler is shared by the thumbnail, the placeholder and the button. It either opens the image
 * editor for a single target or hands the whole selection to sendToSelected. The single target is
 * resolved in the same order as the label below: contact, then group, then self notes.
 */
package com.pellavio.app.ui.screens

import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Send
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateSet
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.pellavio.app.data.local.ContactEntity
import com.pellavio.app.data.local.GroupEntity
import com.pellavio.app.ui.LinkPreviewData
import com.pellavio.app.ui.MainViewModel
import com.pellavio.app.ui.PendingShare

// Untere Leiste beim Teilen: Vorschaubild, Beschriftungsfeld, Senden-Button und Empfängerlabel.
internal class ShareTargetContent(
    private val totalSelected: Int,
    private val selectedIds: SnapshotStateSet<String>,
    private val selectedGroupIds: SnapshotStateSet<String>,
    private val onNavigateToImageEditor: ((Uri?, String, String?) -> Unit)?,
    private val imageUriForShare: Uri?,
    private val share: PendingShare,
    private val viewModel: MainViewModel,
    private val onNavigateToStatusCreate: () -> Unit,
    private val isImageShare: Boolean,
    private val contacts: State<List<ContactEntity>>,
    private val linkPreview: State<LinkPreviewData?>,
    private val selectedSelfNotes: MutableState<Boolean>,
    private val selectedStatus: MutableState<Boolean>,
    private val singleNavigationTarget: MutableState<String?>,
    private val singleNavigationIsGroup: MutableState<Boolean>,
    private val groups: State<List<GroupEntity>>
) {
    /**
     * Called from a content lambda, e.g. `{ ShareTargetContent(...)() }`.
     */
    @Composable
    operator fun invoke() = Column(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 10.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Picks one target id, with contacts taking precedence over groups and groups over
            // self notes. It is non-null whenever any of these is selected, even with several
            // recipients, so it gates the clickable areas rather than meaning exactly one
            // recipient. A selection that holds only the status yields null.
            val singleNavigationTargetInComposable = selectedIds.firstOrNull() ?: selectedGroupIds.firstOrNull() ?: if (selectedSelfNotes.value) "self_notes" else null
            // The handler is rebuilt only when one of these keys changes. The selection sets and
            // the other states are not keys, because they reach sendToSelected as the state
            // objects themselves.
            val onEditClick: () -> Unit = remember(
                totalSelected,
                singleNavigationTargetInComposable,
                onNavigateToImageEditor,
                imageUriForShare,
                share,
                viewModel,
                onNavigateToStatusCreate,
                isImageShare,
                contacts,
                linkPreview
            ) {
                {
                    // Exactly one recipient with a resolved id opens the editor with the image,
                    // that id and the share's caption. With, say, three recipients, the selection
                    // is sent directly instead. One recipient without an id (status only) or zero
                    // recipients does nothing. A null editor callback also makes the
                    // single-recipient case a no-op.
                    if (totalSelected == 1 && singleNavigationTargetInComposable != null) {
                        onNavigateToImageEditor?.invoke(imageUriForShare, singleNavigationTargetInComposable, share.caption)
                    } else if (totalSelected > 1) {
                        sendToSelected(
                            share = share,
                            viewModel = viewModel,
                            onNavigateToStatusCreate = onNavigateToStatusCreate,
                            isSimpleNoteShare = isImageShare,
                            imageUriForShare = imageUriForShare,
                            totalSelected = totalSelected,
                            onNavigateToImageEditor = onNavigateToImageEditor,
                            selectedIds = selectedIds,
                            selectedGroupIds = selectedGroupIds,
                            selectedStatus = selectedStatus,
                            selectedSelfNotes = selectedSelfNotes,
                            contacts = contacts,
                            singleNavigationTarget = singleNavigationTarget,
                            singleNavigationIsGroup = singleNavigationIsGroup,
                            linkPreview = linkPreview
                        )
                    }
                }
            }
            // Thumbnail + Bearbeiten-Icon bei Einzelauswahl
            Box(
                modifier = Modifier
                    .size(60.dp)
                    .clip(RoundedCornerShape(8.dp))
                    .then(if (singleNavigationTargetInComposable != null) Modifier.clickable(onClick = onEditClick) else Modifier)
            ) {
                // Crops the shared image to fill the 60 dp square, which the parent box clips to
                // rounded corners.
                AsyncImage(
                    model = imageUriForShare,
                    contentDescription = null,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop
                )
                // The pencil badge appears only for a single resolved recipient, marking that a
                // tap opens the editor. With several recipients the thumbnail is still tappable,
                // but the tap sends instead.
                if (singleNavigationTargetInComposable != null && totalSelected == 1) {
                    Box(
                        modifier = Modifier.align(Alignment.BottomEnd).padding(3.dp).size(18.dp).clip(CircleShape).background(Color.Black.copy(0.55f)),
                        contentAlignment = Alignment.Center
                    ) {
                        Icon(Icons.Default.Edit, contentDescription = null, modifier = Modifier.size(10.dp), tint = Color.White)
                    }
                }
            }
            Spacer(Modifier.width(10.dp))
            // Beschriftungsfeld (kein echtes Eingabefeld)
            Box(
                modifier = Modifier
                    .weight(1f)
                    .height(44.dp)
                    .clip(RoundedCornerShape(22.dp))
                    .background(MaterialTheme.colorScheme.surfaceVariant)
                    .then(if (singleNavigationTargetInComposable != null) Modifier.clickable(onClick = onEditClick) else Modifier)
                    .padding(horizontal = 16.dp),
                contentAlignment = Alignment.CenterStart
            ) {
                // The placeholder switches on the count: one recipient gives the add-description
                // hint, while four give "An 4 Empfänger senden".
                Text(
                    text = if (totalSelected > 1) "An $totalSelected Empfänger senden" else "Beschreibung hinzufügen",
                    color = if (totalSelected > 1) MaterialTheme.colorScheme.onSurfaceVariant.copy(0.5f) else MaterialTheme.colorScheme.onSurfaceVariant.copy(0.5f),
                    fontSize = 14.sp
                )
            }
            // Primary Senden-Button
            if (singleNavigationTargetInComposable != null) {
                Spacer(Modifier.width(10.dp))
                // The button exists only when a target id is resolved and runs the same handler,
                // so with one recipient it forwards to the editor and with more it sends.
                FloatingActionButton(
                    onClick = onEditClick,
                    modifier = Modifier.size(48.dp),
                    containerColor = MaterialTheme.colorScheme.primary,
                    contentColor = MaterialTheme.colorScheme.onPrimary
                ) {
                    // Senden- oder Weiter-Pfeil
                    val isForward = totalSelected == 1
                    // Only the accessibility description differs between forwarding and sending;
                    // the drawn icon is Send in both cases.
                    Icon(
                        imageVector = Icons.Default.Send,
                        contentDescription = if (isForward) "Weiter" else "Senden",
                        modifier = Modifier.size(20.dp)
                    )
                }
            }
        }
        // Empfängername-Label unter der Zeile
        if (totalSelected >= 1) {
            // With several recipients the label is the count, e.g. 3 gives "3 ausgewählt".
            // Otherwise it names the one recipient, using the same precedence as the target id.
            val targetLabel = when {
                totalSelected > 1 -> "$totalSelected ausgewählt"
                else -> {
                    val uid = selectedIds.firstOrNull()
                    // A contact shows its username, falling back to fakeNumber. If the id is not
                    // in the loaded contact list, or the group id is not in the groups list, the
                    // result is null.
                    if (uid != null) contacts.value.firstOrNull { it.userId == uid }?.let { it.username ?: it.fakeNumber }
                    else if (selectedGroupIds.isNotEmpty()) groups.value.firstOrNull { it.groupId == selectedGroupIds.first() }?.name
                    else if (selectedSelfNotes.value) "Eigene Notizen"
                    else null
                }
            }
            // A null label, such as for a status-only selection or an unknown id, renders nothing,
            // so no empty text row takes up space.
            if (targetLabel != null) {
                Text(
                    text = targetLabel,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 12.sp,
                    modifier = Modifier.padding(start = 2.dp, top = 4.dp)
                )
            }
        }
    }
}

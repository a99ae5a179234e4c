package com.pellavio.app.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Group
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage

/** A chat a message can be forwarded to: a contact, a group or the own notes. */
internal data class ForwardTarget(val id: String, val name: String, val imageUrl: String?, val isGroup: Boolean)

/** Tap on a target of the first list (contacts): forward, then close the sheet. */
internal class ForwardTargetClickFirst(
    private val onForwardTo: (ForwardTarget) -> Unit,
    private val target: ForwardTarget,
    private val onDismiss: () -> Unit,
) : () -> Unit {
    override fun invoke() { onForwardTo(target); onDismiss() }
}

/** Tap on a target of the second list (groups). */
internal class ForwardTargetClickSecond(
    private val onForwardTo: (ForwardTarget) -> Unit,
    private val target: ForwardTarget,
    private val onDismiss: () -> Unit,
) : () -> Unit {
    override fun invoke() { onForwardTo(target); onDismiss() }
}

/** Tap on a target of the third list (own notes). */
internal class ForwardTargetClickThird(
    private val onForwardTo: (ForwardTarget) -> Unit,
    private val target: ForwardTarget,
    private val onDismiss: () -> Unit,
) : () -> Unit {
    override fun invoke() { onForwardTo(target); onDismiss() }
}

/** One target: picture (or an icon) and name. */
@Composable
internal fun ForwardTargetRow(target: ForwardTarget, onClick: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 16.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        if (target.imageUrl != null) {
            AsyncImage(target.imageUrl, null, Modifier.size(40.dp).clip(CircleShape), contentScale = ContentScale.Crop)
        } else {
            Icon(if (target.isGroup) Icons.Default.Group else Icons.Default.Person, null, Modifier.size(40.dp))
        }
        Spacer(Modifier.width(12.dp))
        Text(target.name)
    }
}

@Composable
private fun ForwardSectionTitle(title: String) {
    Text(title, fontWeight = FontWeight.SemiBold, color = MaterialTheme.colorScheme.primary,
        modifier = Modifier.padding(start = 16.dp, top = 12.dp, bottom = 4.dp))
}

/**
 * Picks the chat that selected messages are forwarded to: contacts, groups and the own notes,
 * each a list of its own. A tap forwards and closes the sheet.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun ForwardSheet(
    contacts: List<ForwardTarget>,
    groups: List<ForwardTarget>,
    notes: List<ForwardTarget>,
    onForwardTo: (ForwardTarget) -> Unit,
    onDismiss: () -> Unit,
) {
    ModalBottomSheet(onDismissRequest = onDismiss) {
        Text("Weiterleiten an", style = MaterialTheme.typography.titleMedium, modifier = Modifier.padding(horizontal = 16.dp))
        LazyColumn(Modifier.fillMaxWidth().heightIn(max = 480.dp)) {
            val key: (ForwardTarget) -> Any? = { if (it.isGroup) "g_${it.id}" else "c_${it.id}" }
            if (contacts.isNotEmpty()) {
                item { ForwardSectionTitle("Kontakte") }
                items(contacts.size, key = { i -> ForwardSheetKeyFirst(key, contacts)(i) ?: i }, contentType = ForwardSheetContentTypeFirst(ForwardSheetDefaultKeyFirst, contacts),
                    itemContent = { ForwardSheetItemFirst(contacts, onForwardTo, onDismiss)(this, it) })
            }
            if (groups.isNotEmpty()) {
                item { ForwardSectionTitle("Gruppen") }
                items(groups.size, key = { i -> ForwardSheetKeySecond(key, groups)(i) ?: i }, contentType = ForwardSheetContentTypeSecond(ForwardSheetDefaultKeySecond, groups),
                    itemContent = { ForwardSheetItemSecond(groups, onForwardTo, onDismiss)(this, it) })
            }
            if (notes.isNotEmpty()) {
                item { ForwardSectionTitle("Notizen") }
                items(notes.size, key = { i -> ForwardSheetKeyThird(key, notes)(i) ?: i }, contentType = ForwardSheetContentTypeThird(ForwardSheetDefaultKeyThird, notes),
                    itemContent = { ForwardSheetItemThird(notes, onForwardTo, onDismiss)(this, it) })
            }
        }
        NavigationBar { ForwardSheetNavigationBarContent(onDismiss)(this) }
    }
}

package com.pellavio.app.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pellavio.app.data.local.MessageEntity
import com.pellavio.app.data.local.UserEntity
import com.pellavio.app.data.network.GroupMemberInfo
import com.pellavio.app.data.network.GroupMessageReadEntry
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Inhalt der Nachrichteninfo einer eigenen Gruppennachricht: die Nachricht mit ihrer Sendezeit, wer
 * sie wann gelesen hat (laut Server) und welche Mitglieder sie noch nicht gelesen haben.
 * Der eigene Nutzer (currentUserInfo) und der Absender zählen in keiner der beiden Listen.
 */
@Composable
internal fun MessageInfoDialogBody(
    groupMessageReads: List<GroupMessageReadEntry>,
    members: List<GroupMemberInfo>,
    onDismiss: () -> Unit,
    currentUserInfo: State<UserEntity?>,
    selectedMessage: MessageEntity,
) {
    val myId = currentUserInfo.value?.userId
    val others = setOfNotNull(myId, selectedMessage.senderId)
    val readers = groupMessageReads.filter { it.userId !in others }.distinctBy { it.userId }
    val readIds = readers.map { it.userId }.toSet()
    val unread = members.filter { it.userId !in others && it.userId !in readIds }
    // Der Server nennt den Namen mit; fehlt er, hilft die Mitgliederliste aus.
    fun nameOf(userId: String, name: String?) = name?.takeIf { it.isNotBlank() }
        ?: members.firstOrNull { it.userId == userId }?.let { it.name?.takeIf { n -> n.isNotBlank() } ?: it.fakeNumber }
        ?: userId

    Column(modifier = Modifier.padding(vertical = 16.dp)) {
        Row(
            modifier = Modifier.padding(start = 20.dp, end = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = "Nachrichteninfo",
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.Bold,
                modifier = Modifier.weight(1f),
            )
            IconButton(onClick = onDismiss) {
                Icon(Icons.Default.Close, contentDescription = "Schließen", modifier = Modifier.size(20.dp))
            }
        }
        Text(
            text = selectedMessage.content?.takeIf { it.isNotBlank() } ?: messageInfoMediaLabel(selectedMessage.mediaType),
            maxLines = 3,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.padding(horizontal = 20.dp),
        )
        Text(
            text = "Gesendet: " + SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.GERMANY).format(Date(selectedMessage.timestamp)),
            fontSize = 12.sp,
            color = Color.Gray,
            modifier = Modifier.padding(start = 20.dp, end = 20.dp, top = 4.dp),
        )
        HorizontalDivider(modifier = Modifier.padding(top = 12.dp))
        // Beide Listen scrollen gemeinsam innerhalb des Dialogs, statt ihn wachsen zu lassen.
        LazyColumn(modifier = Modifier.heightIn(max = 380.dp)) {
            item(key = "read_header") { MessageInfoSectionTitle("Gelesen von (${readers.size})") }
            if (readers.isEmpty()) {
                item(key = "read_none") { MessageInfoRow("Noch von niemandem gelesen", null) }
            }
            items(readers.size, key = { "read_" + readers[it].userId }) { i ->
                val entry = readers[i]
                MessageInfoRow(nameOf(entry.userId, entry.name), formatDeviceTime(entry.readAt))
            }
            if (unread.isNotEmpty()) {
                item(key = "unread_header") { MessageInfoSectionTitle("Noch nicht gelesen (${unread.size})") }
                items(unread.size, key = { "unread_" + unread[it].userId }) { i ->
                    MessageInfoRow(nameOf(unread[i].userId, unread[i].name), null)
                }
            }
        }
    }
}

@Composable
private fun MessageInfoSectionTitle(text: String) {
    Text(
        text = text,
        style = MaterialTheme.typography.labelLarge,
        color = MaterialTheme.colorScheme.primary,
        modifier = Modifier.padding(start = 20.dp, end = 20.dp, top = 12.dp, bottom = 4.dp),
    )
}

@Composable
private fun MessageInfoRow(name: String, time: String?) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(name, modifier = Modifier.weight(1f), maxLines = 1, overflow = TextOverflow.Ellipsis)
        if (time != null) Text(time, fontSize = 12.sp, color = Color.Gray)
    }
}

/** Ersatztext für Nachrichten ohne Text, nach ihrer Medienart. */
private fun messageInfoMediaLabel(mediaType: String): String = when (mediaType) {
    "image" -> "Foto"
    "video" -> "Video"
    "audio" -> "Sprachnachricht"
    "audio_music" -> "Musik"
    "sticker", "gif" -> "Sticker"
    "location" -> "Standort"
    else -> "Datei"
}

/*
 * Lets admins and moderators compose an announcement, pick its audience and delivery channels, and
 * send it through the view model. All form state lives in remembered states local to this screen.
 * The target and message cards receive these states, while the switches and the send button read
 * and write them directly. A send sets a busy flag, and the result callbacks clear it and show
 * either the recipient count or the error text.
 */
package com.pellavio.app.ui.screens

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.pellavio.app.data.local.UserEntity
import com.pellavio.app.ui.MainViewModel

/** Eingabe der Nutzer-ID, wenn die Ankündigung an einen einzelnen Nutzer geht (siehe [SpecificUserAnimatedContent]). */
@Composable
internal fun AnimatedVisibilityScope.LetheTeamSpecificUserContent(specificUserId: androidx.compose.runtime.MutableState<String>) =
    SpecificUserAnimatedContent(specificUserId)

/**
 * Ankündigung des Lethe-Teams an alle, eine Gruppe oder einen Nutzer; wahlweise als
 * Benachrichtigung und zusätzlich per SMS. Nur für Admins und Moderatoren.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun LetheTeamAnnouncementScreen(viewModel: MainViewModel, currentUser: State<UserEntity?>, onBack: () -> Unit) {
    // The first value of each pair matches what targetType holds: it starts as "all", and
    // "specific" is checked below.
    val targetOptions = remember {
        listOf("all" to "Alle Nutzer", "creators" to "Creator", "moderators" to "Moderatoren", "specific" to "Einzelner Nutzer")
    }
    // Plain remember, so the whole form resets once the screen leaves composition.
    val targetType = remember { mutableStateOf("all") }
    val specificUserId = remember { mutableStateOf("") }
    val content = remember { mutableStateOf("") }
    val asNotification = remember { mutableStateOf(true) }
    val viaSms = remember { mutableStateOf(false) }
    val sending = remember { mutableStateOf(false) }
    val result = remember { mutableStateOf<String?>(null) }
    // A null user counts as not allowed. The check reruns on every recomposition, so a change of
    // user updates the screen.
    val allowed = currentUser.value?.let { it.isAdmin || it.isModerator } == true

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Team-Ankündigung") },
                navigationIcon = { IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Zurück") } }
            )
        }
    ) { padding ->
        if (!allowed) {
            Box(Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.Center) { Text("Keine Berechtigung") }
            // Returns from the Scaffold content lambda, so the form is never composed for users
            // without rights.
            return@Scaffold
        }
        Column(
            Modifier.fillMaxSize().padding(padding).verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // The card receives the options and the mutable states, so whatever is chosen there
            // feeds straight into the send call below.
            Card(Modifier.fillMaxWidth()) { with(LetheTeamAnnouncementTargetContent(targetOptions, targetType, specificUserId)) { Content() } }
            Card(Modifier.fillMaxWidth()) { with(LetheTeamAnnouncementMessageContent(content)) { Content() } }
            Card(Modifier.fillMaxWidth()) {
                Column(Modifier.padding(16.dp)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text("Als Benachrichtigung senden", Modifier.weight(1f))
                        Switch(checked = asNotification.value, onCheckedChange = { asNotification.value = it })
                    }
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text("Zusätzlich per SMS", Modifier.weight(1f))
                        Switch(checked = viaSms.value, onCheckedChange = { viaSms.value = it })
                    }
                }
            }
            // Shows the last outcome. It is cleared as soon as a new send starts.
            result.value?.let { Text(it, color = MaterialTheme.colorScheme.primary) }
            // Decides both whether a user ID is sent and whether one is required to enable the
            // button.
            val specific = targetType.value == "specific"
            // The user ID is trimmed and sent only for the specific target, otherwise null, and
            // the message is trimmed too. On success the message is cleared and the count shown,
            // for example "An 12 Nutzer gesendet". On error the error string is shown as given.
            // The button is enabled only when nothing is in flight, the message is non-blank and
            // at most 4000 characters counted before trimming, and a user ID is filled in for the
            // specific target.
            Button(
                onClick = {
                    sending.value = true
                    result.value = null
                    viewModel.adminSendAnnouncement(
                        targetType.value, if (specific) specificUserId.value.trim() else null, content.value.trim(),
                        asNotification.value, viaSms.value,
                        onSuccess = { n -> sending.value = false; result.value = "An $n Nutzer gesendet"; content.value = "" },
                        onError = { e -> sending.value = false; result.value = e }
                    )
                },
                enabled = !sending.value && content.value.isNotBlank() && content.value.length <= 4000 && (!specific || specificUserId.value.isNotBlank()),
                modifier = Modifier.fillMaxWidth()
            ) {
                // The spinner replaces the icon and label while a send runs, and the button stays
                // disabled until a callback clears the flag.
                if (sending.value) CircularProgressIndicator(strokeWidth = 2.dp)
                else { Icon(Icons.AutoMirrored.Filled.Send, null); Text("  Senden") }
            }
        }
    }
}

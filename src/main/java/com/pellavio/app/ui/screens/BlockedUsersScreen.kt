/*
 * Shows the users in the view model's blockedUsers flow and asks the view model to load them once
 * when the screen enters composition. Any status message from the view model appears once in a
 * snackbar and is then cleared. Tapping a row's unblock button stores that user in confirmUnblock,
 * which opens a confirmation dialog. Confirming calls unblockUser with the blocked id and closes
 * the dialog, while cancel or dismiss only clears the pending user. Each displayed name falls back
 * from a non-blank name to fakeNumber and then to blockedId.
 */
package com.pellavio.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Block
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pellavio.app.R
import com.pellavio.app.data.network.BlockedUserResponse
import com.pellavio.app.ui.MainViewModel
import com.pellavio.app.ui.loadBlockedUsers
import com.pellavio.app.ui.unblockUser

/**
 * The users this account has blocked, loaded from the server on entry. Unblocking asks first and
 * removes the user from the list when the server accepts it.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun BlockedUsersScreen(
    viewModel: MainViewModel,
    onBack: () -> Unit,
) {
    // collectAsState recomposes the screen whenever the flow emits a new list or message.
    val blockedUsers by viewModel.blockedUsers.collectAsState()
    val statusMessage by viewModel.statusMessage.collectAsState()
    // Holds the user awaiting confirmation, and null means no dialog. It lives across
    // recompositions only through remember.
    val confirmUnblock = remember { mutableStateOf<BlockedUserResponse?>(null) }
    val snackbarHostState = remember { SnackbarHostState() }

    // Keyed on Unit, so the load starts once per entry into composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { viewModel.loadBlockedUsers() }
    // Restarts on each new message, which cancels a snackbar still showing. showSnackbar suspends
    // until the snackbar is gone, and only then is the message cleared. The resulting null re-runs
    // the effect, which does nothing.
    LaunchedEffect(statusMessage) {
        statusMessage?.let {
            snackbarHostState.showSnackbar(it)
            viewModel.clearStatusMessage()
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.blocked_users_title)) },
                navigationIcon = { IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Zurück") } }
            )
        },
        snackbarHost = { SnackbarHost(snackbarHostState) }
    ) { padding ->
        if (blockedUsers.isEmpty()) {
            // The icon and text are centred in the padded area whenever the list is empty.
            Box(Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.Center) {
                Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Center) {
                    Icon(Icons.Default.Block, contentDescription = null, modifier = Modifier.size(64.dp), tint = Color.Gray.copy(alpha = 0.5f))
                    Spacer(Modifier.height(12.dp))
                    Text("Du hast niemanden blockiert", color = Color.Gray, fontSize = 16.sp)
                }
            }
        } else {
            LazyColumn(Modifier.fillMaxSize().padding(padding)) {
                // Keys rows by blockedId so removing one user keeps the other rows' identity.
                // LazyColumn requires these keys to be unique.
                items(blockedUsers, key = { it.blockedId }) { user ->
                    val name = user.name?.takeIf { it.isNotBlank() } ?: user.fakeNumber ?: user.blockedId
                    // For example, name "  " with fakeNumber null falls back to blockedId. The
                    // supporting line shows fakeNumber only when it differs from the headline. It
                    // adds "blockiert: …" only if blockedAt parses to a positive time, and joins
                    // the parts with " · ", so it can be empty.
                    ListItem(
                        leadingContent = { ContactlistAvatar(user.profileImageUrl, name, viewModel, size = 44.dp) },
                        headlineContent = { Text(name) },
                        supportingContent = {
                            val since = user.blockedAt?.let { parseRecStartMs(it) }?.takeIf { it > 0 }?.let { contactlistTimeLabel(it) }
                            Text(listOfNotNull(user.fakeNumber?.takeIf { it != name }, since?.let { "blockiert: $it" }).joinToString(" · "))
                        },
                        trailingContent = {
                            TextButton(onClick = { confirmUnblock.value = user }) { Text(stringResource(R.string.contacts_unblock_confirm)) }
                        }
                    )
                    // One divider follows each row, including the last.
                    HorizontalDivider()
                }
            }
        }
    }

    // The dialog sits outside the Scaffold and exists only while a user is pending. The name is
    // derived with the same fallback chain as the list rows.
    confirmUnblock.value?.let { user ->
        val name = user.name?.takeIf { it.isNotBlank() } ?: user.fakeNumber ?: user.blockedId
        // Confirm clears the pending user right after calling unblockUser, so the dialog closes
        // without waiting for that call's outcome.
        AlertDialog(
            onDismissRequest = { confirmUnblock.value = null },
            title = { Text(stringResource(R.string.contacts_unblock_confirm)) },
            text = { Text("$name kann dir danach wieder Nachrichten senden und dich anrufen.") },
            confirmButton = {
                TextButton(onClick = {
                    viewModel.unblockUser(user.blockedId)
                    confirmUnblock.value = null
                }) { Text("Entsperren", color = MaterialTheme.colorScheme.primary) }
            },
            dismissButton = { TextButton(onClick = { confirmUnblock.value = null }) { Text("Abbrechen") } }
        )
    }
}

package com.pellavio.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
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
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.People
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.PersonAdd
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.pellavio.app.R
import com.pellavio.app.data.local.ProfileManager
import com.pellavio.app.ui.theme.topBarTitleColor
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Mehrere Konten: die übrigen auf diesem Gerät gespeicherten Konten (antippen wechselt, der
 * Papierkorb entfernt nach Rückfrage) und die Schalter für die Überwachung aller Konten und die
 * gemischte Kontaktliste.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MultiAccountScreen(
    onBack: () -> Unit,
    accounts: List<ProfileManager.SavedAccount>,
    onSwitch: (String) -> Unit,
    onRemove: (String) -> Unit,
    onAddAccount: () -> Unit,
    monitorAll: Boolean,
    onMonitorToggle: (Boolean) -> Unit,
    mixedContacts: Boolean,
    onMixedContactsToggle: (Boolean) -> Unit,
) {
    var accountToRemove by remember { mutableStateOf<ProfileManager.SavedAccount?>(null) }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.app_settings_multi_account_title)) },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = stringResource(R.string.general_back))
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = MaterialTheme.colorScheme.surface,
                    navigationIconContentColor = MaterialTheme.colorScheme.onSurface,
                    titleContentColor = topBarTitleColor(),
                ),
            )
        },
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .verticalScroll(rememberScrollState())
                .padding(top = 8.dp),
        ) {
            SettingsSection("Weitere Konten") {
                if (accounts.isEmpty()) {
                    Text(
                        "Keine weiteren Konten gespeichert. Melde dich mit einem anderen Konto an, um es hier zu sehen.",
                        modifier = Modifier.padding(16.dp),
                        style = MaterialTheme.typography.bodyMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
                accounts.forEachIndexed { index, account ->
                    if (index > 0) HorizontalDivider()
                    SavedAccountRow(
                        account = account,
                        onClick = { onSwitch(account.profileKey) },
                        onRemoveClick = { accountToRemove = account },
                    )
                }
                HorizontalDivider()
                SettingsItem(
                    icon = Icons.Default.PersonAdd,
                    title = "Weiteres Konto anmelden",
                    subtitle = "Dieses Konto bleibt gespeichert",
                    onClick = onAddAccount,
                )
            }
            Spacer(Modifier.height(16.dp))
            SettingsSection("Optionen") {
                SettingsItem(
                    icon = Icons.Default.Notifications,
                    title = "Alle Konten überwachen",
                    subtitle = if (monitorAll) {
                        "Nachrichten aller Konten werden gemeldet"
                    } else {
                        "Nur das aktive Konto meldet Nachrichten"
                    },
                    trailing = { Switch(checked = monitorAll, onCheckedChange = onMonitorToggle) },
                )
                HorizontalDivider()
                SettingsItem(
                    icon = Icons.Default.People,
                    title = "Gemischte Kontaktliste",
                    subtitle = if (mixedContacts) {
                        "Kontakte aller Konten in einer Liste"
                    } else {
                        "Nur die Kontakte des aktiven Kontos"
                    },
                    trailing = { Switch(checked = mixedContacts, onCheckedChange = onMixedContactsToggle) },
                )
            }
            Spacer(Modifier.height(32.dp))
        }
    }

    accountToRemove?.let { account ->
        AlertDialog(
            onDismissRequest = { accountToRemove = null },
            title = { Text("Konto entfernen?") },
            text = {
                Text("${account.displayName.ifBlank { account.fakeNumber }} wird von diesem Gerät entfernt. Das Konto selbst bleibt bestehen.")
            },
            confirmButton = {
                TextButton(onClick = {
                    accountToRemove = null
                    onRemove(account.profileKey)
                }) { Text("Entfernen", color = MaterialTheme.colorScheme.error) }
            },
            dismissButton = { TextButton(onClick = { accountToRemove = null }) { Text(stringResource(R.string.general_cancel)) } },
        )
    }
}

/** Ein gespeichertes Konto: Bild, Name, Nummer und letzte Anmeldung. */
@Composable
private fun SavedAccountRow(
    account: ProfileManager.SavedAccount,
    onClick: () -> Unit,
    onRemoveClick: () -> Unit,
) {
    Row(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 16.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (!account.profileImageUrl.isNullOrBlank()) {
            AsyncImage(
                model = account.profileImageUrl,
                contentDescription = account.displayName,
                modifier = Modifier.size(44.dp).clip(CircleShape),
            )
        } else {
            Box(
                modifier = Modifier.size(44.dp).clip(CircleShape).background(MaterialTheme.colorScheme.primaryContainer),
                contentAlignment = Alignment.Center,
            ) {
                Icon(Icons.Default.Person, contentDescription = null, tint = MaterialTheme.colorScheme.onPrimaryContainer)
            }
        }
        Spacer(Modifier.width(12.dp))
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.Center) {
            Text(
                account.displayName.ifBlank { account.fakeNumber },
                style = MaterialTheme.typography.bodyLarge,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            val lastLogin = remember(account.lastLoginAt) {
                if (account.lastLoginAt > 0) SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.getDefault()).format(Date(account.lastLoginAt)) else null
            }
            Text(
                listOfNotNull(account.fakeNumber, lastLogin?.let { "zuletzt $it" }).joinToString(" · "),
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        IconButton(onClick = onRemoveClick) {
            Icon(Icons.Default.Delete, contentDescription = "Konto entfernen")
        }
    }
}

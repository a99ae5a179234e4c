/*
 * Builds the admin block of the settings screen: a server log row, a server restart row and a
 * full-width database heal button. The log and restart rows delegate to small button classes. They
 * hand on the same MutableState flags, so taps there set state that the caller reads to show the
 * log viewer or a restart confirmation.
 */
package com.pellavio.app.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Article
import androidx.compose.material.icons.filled.AutoFixHigh
import androidx.compose.material.icons.filled.RestartAlt
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.pellavio.app.R

// ── Admin-Einstellungen ────────────────────────────────────────────────────────

internal class AdminSettings(
    private val adminLogs: List<String>,
    private val onLoadAdminLogs: () -> Unit,
    private val showLogViewer: androidx.compose.runtime.MutableState<Boolean>,
    private val showRestartConfirm: androidx.compose.runtime.MutableState<Boolean>,
    private val onHealDatabase: () -> Unit
) {
    @Composable
    operator fun invoke(p1: ColumnScope) {
        SettingsItem(
            icon     = Icons.AutoMirrored.Filled.Article,
            title    = stringResource(R.string.backend_server_log),
            subtitle = stringResource(R.string.settings_admin_log_subtitle, adminLogs.size),
            action   = { AdminLogsButton(onLoadAdminLogs, showLogViewer)() }
        )
        HorizontalDivider()
        SettingsItem(
            icon     = Icons.Default.RestartAlt,
            title    = stringResource(R.string.backend_server_restart_button),
            subtitle = stringResource(R.string.backend_server_restart_subtitle),
            action   = { RestartButton(showRestartConfirm)() }
        )
        HorizontalDivider()
        Column(modifier = Modifier.padding(16.dp)) {
            // Unlike restart, the heal callback fires straight from the click, with no
            // confirmation flag in between.
            OutlinedButton(onClick = onHealDatabase, modifier = Modifier.fillMaxWidth()) {
                Icon(Icons.Default.AutoFixHigh, null)
                Spacer(Modifier.width(8.dp))
                Text(stringResource(R.string.settings_heal_database_button))
            }
        }
    }
}

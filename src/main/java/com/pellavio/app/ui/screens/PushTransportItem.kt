package com.pellavio.app.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.NotificationsActive
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.pellavio.app.push.PushTransport

/**
 * Settings row for the push transport. Tapping only sets showPushTransportDialog to true; pushMode
 * is never changed here.
 */
internal class PushTransportItem(
    private val pushMode: MutableState<PushTransport.Mode>,
    private val showPushTransportDialog: MutableState<Boolean>
) : @Composable ColumnScope.() -> Unit {
    @Composable
    override fun invoke(scope: ColumnScope) {
        // Any mode other than FCM shows the Iris Push texts, so a newly added mode would also land
        // in this branch.
        val title = if (AppSettingsScreenKt.`AppSettingsScreen$lambda$9`(pushMode) == PushTransport.Mode.FCM) "Google FCM-Dienst" else "Iris Push"
        val subtitle = if (AppSettingsScreenKt.`AppSettingsScreen$lambda$9`(pushMode) == PushTransport.Mode.FCM) {
            "Zuverlässig, über Google-Play-Dienste – tippen zum Ändern"
        } else {
            "Sehr zuverlässig bei LetheOS oder mit Root – tippen zum Ändern"
        }
        // Tapping the item opens the push transport selection dialog
        SettingsItem(
            icon = Icons.Default.NotificationsActive,
            title = title,
            subtitle = subtitle,
            onClick = { AppSettingsScreenKt.`AppSettingsScreen$lambda$13`(showPushTransportDialog, true) },
            trailingContent = `ComposableSingletons$AppSettingsScreenKt`.INSTANCE.`getLambda_3$app_playstoreRelease`()
        )
    }
}

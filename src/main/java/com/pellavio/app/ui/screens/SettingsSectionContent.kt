/*
 * Lays out up to six navigation rows for settings sub-screens inside the caller's column, one row
 * for each non-null callback. The rows always appear in this order: design, privacy, Tor,
 * peer-to-peer, navigation customization, then multiple accounts. Each row is a SettingsItem with
 * an icon, a localized title and subtitle, the callback as its click action, and a trailing arrow.
 * A null callback drops its row. Each row decides its own divider from its own condition, not from
 * how many rows came before it.
 */
package com.pellavio.app.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.Dashboard
import androidx.compose.material.icons.filled.Hub
import androidx.compose.material.icons.filled.Palette
import androidx.compose.material.icons.filled.Shield
import androidx.compose.material.icons.filled.SwitchAccount
import androidx.compose.material.icons.filled.VpnKey
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.pellavio.app.R

internal class SettingsSectionContent(
    private val onNavigateToDesign: (() -> Unit)?,
    private val onNavigateToPrivacy: (() -> Unit)?,
    private val onNavigateToTor: (() -> Unit)?,
    private val onNavigateToDecentralized: (() -> Unit)?,
    private val onNavigateToAppEdit: (() -> Unit)?,
    private val onNavigateToMultiAccount: (() -> Unit)?,
) {
    @Composable
    operator fun invoke(ColumnScope: ColumnScope) {
        onNavigateToDesign?.let { onDesign ->
            SettingsItem(
                icon = Icons.Default.Palette,
                title = stringResource(R.string.app_settings_design_title),
                subtitle = stringResource(R.string.app_settings_design_subtitle),
                onClick = onDesign
            ) {
                // The arrow is decorative, so it has no content description for accessibility
                // services.
                Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, contentDescription = null)
            }
            // Design's trailing divider is drawn only when privacy follows it. For example, design
            // plus privacy gives one divider between them.
            if (onNavigateToPrivacy != null) HorizontalDivider()
        }
        onNavigateToPrivacy?.let { onPrivacy ->
            SettingsItem(
                icon = Icons.Default.Shield,
                title = stringResource(R.string.app_settings_privacy_title),
                subtitle = stringResource(R.string.app_settings_privacy_subtitle),
                onClick = onPrivacy
            ) {
                Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, contentDescription = null)
            }
        }
        onNavigateToTor?.let { onTor ->
            if (onNavigateToPrivacy != null) HorizontalDivider()
            SettingsItem(
                icon = Icons.Default.VpnKey,
                title = stringResource(R.string.app_settings_tor_title),
                subtitle = stringResource(R.string.app_settings_tor_subtitle),
                onClick = onTor
            ) {
                Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, contentDescription = null)
            }
        }
        onNavigateToDecentralized?.let { onDex ->
            HorizontalDivider()
            SettingsItem(
                icon = Icons.Default.Hub,
                title = stringResource(R.string.app_settings_p2p_title),
                subtitle = stringResource(R.string.app_settings_p2p_subtitle),
                onClick = onDex
            ) {
                Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, contentDescription = null)
            }
        }
        onNavigateToAppEdit?.let { onApps ->
            HorizontalDivider()
            SettingsItem(
                icon = Icons.Default.Dashboard,
                title = stringResource(R.string.app_settings_nav_customize_title),
                subtitle = stringResource(R.string.app_settings_nav_customize_subtitle),
                onClick = onApps
            ) {
                Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, contentDescription = null)
            }
        }
        onNavigateToMultiAccount?.let { onMulti ->
            HorizontalDivider()
            SettingsItem(
                icon = Icons.Default.SwitchAccount,
                title = stringResource(R.string.app_settings_multi_account_title),
                subtitle = stringResource(R.string.app_settings_multi_account_subtitle),
                onClick = onMulti
            ) {
                Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, contentDescription = null)
            }
        }
    }
}

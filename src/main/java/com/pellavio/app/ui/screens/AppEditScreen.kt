/*
 * Shows the page for customising the bottom bar: a fixed section for the two locked tabs, then one
 * switch row for each hideable route. The screen keeps no state of its own. Each row reads its
 * visibility from hiddenNavItems, computes the new set with toggleHiddenNavItem and reports it
 * through onHiddenNavItemsChange. As a result, the switches only change after the caller passes
 * the new set back in. navItemIcon picks each row's icon from its route.
 */
package com.pellavio.app.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.Chat
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.Bolt
import androidx.compose.material.icons.filled.Dashboard
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.NearMe
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.Stars
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.pellavio.app.R
import com.pellavio.app.ui.theme.topBarTitleColor

/**
 * Navigation anpassen: welche der ausblendbaren Reiter ([hideableNavItems], Route zu Name) die
 * untere Leiste zeigt. Chats und Status stehen immer dort und lassen sich nicht ausblenden.
 * Jeder Schalter meldet die ganze neue Menge ausgeblendeter Routen.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AppEditScreen(
    hideableNavItems: List<Pair<String, String>>,
    hiddenNavItems: Set<String>,
    onHiddenNavItemsChange: (Set<String>) -> Unit,
    onNavigateBack: () -> Unit,
) {
    // The top bar's back arrow calls onNavigateBack directly; nothing needs saving on leaving,
    // since each toggle was already reported.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.app_settings_nav_customize_title)) },
                navigationIcon = {
                    IconButton(onClick = onNavigateBack) {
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
            // An explanatory subtitle above the sections, drawn in the secondary text colour.
            Text(
                stringResource(R.string.app_settings_nav_customize_subtitle),
                modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 8.dp),
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            // Both rows in this section have no onClick and show a lock icon instead of a switch,
            // so these two tabs cannot be toggled from this page.
            SettingsSection("Immer sichtbar") {
                SettingsItem(
                    icon = Icons.AutoMirrored.Filled.Chat,
                    title = stringResource(R.string.app_settings_nav_chats),
                    trailing = { Icon(Icons.Default.Lock, contentDescription = null, tint = MaterialTheme.colorScheme.onSurfaceVariant) },
                )
                HorizontalDivider()
                // The title is a fixed string rather than a string resource, unlike the Chats row
                // above.
                SettingsItem(
                    icon = Icons.Default.AutoAwesome,
                    title = "Status",
                    trailing = { Icon(Icons.Default.Lock, contentDescription = null, tint = MaterialTheme.colorScheme.onSurfaceVariant) },
                )
            }
            Spacer(Modifier.height(16.dp))
            SettingsSection("Weitere Reiter") {
                // A divider goes before every row except the first, so n routes give n-1 dividers;
                // each pair is destructured into its route and its label.
                hideableNavItems.forEachIndexed { index, (route, label) ->
                    if (index > 0) HorizontalDivider()
                    // A route is visible when it is absent from the hidden set: with
                    // hiddenNavItems {"vip"} the "vip" row shows "Ausgeblendet" and an unchecked
                    // switch, while every other row shows as visible.
                    val visible = route !in hiddenNavItems
                    // Row tap and switch both toggle from the hiddenNavItems of this composition
                    // and ignore the Boolean the switch passes. With {"vip"} hidden, tapping
                    // "dating" reports {"vip", "dating"} and tapping "vip" reports the empty set.
                    SettingsItem(
                        icon = navItemIcon(route),
                        title = label,
                        subtitle = if (visible) "Wird in der Leiste angezeigt" else "Ausgeblendet",
                        onClick = { onHiddenNavItemsChange(toggleHiddenNavItem(hiddenNavItems, route)) },
                        trailing = {
                            Switch(
                                checked = visible,
                                onCheckedChange = { onHiddenNavItemsChange(toggleHiddenNavItem(hiddenNavItems, route)) },
                            )
                        },
                    )
                }
            }
            Spacer(Modifier.height(32.dp))
        }
    }
}

/** Neue Menge ausgeblendeter Routen, nachdem [route] umgeschaltet wurde. */
internal fun toggleHiddenNavItem(hidden: Set<String>, route: String): Set<String> =
    if (route in hidden) hidden - route else hidden + route

/**
 * Four routes get their own icon; any other route passed in hideableNavItems falls back to the
 * Dashboard icon.
 */
private fun navItemIcon(route: String): ImageVector = when (route) {
    "sparks_feed" -> Icons.Default.Bolt
    "dating" -> Icons.Default.NearMe
    "vip" -> Icons.Default.Star
    "creator_dashboard" -> Icons.Default.Stars
    else -> Icons.Default.Dashboard
}

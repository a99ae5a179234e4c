package com.pellavio.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Chat
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.Dashboard
import androidx.compose.material.icons.filled.DonutLarge
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material.icons.filled.WorkspacePremium
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.navigation.NavHostController

/** Routes of the bottom-bar tabs, in bar order; the bar is shown only on these routes. */
internal val BOTTOM_BAR_ROUTES = listOf("contacts", "statuses", "sparks_feed", "dating", "vip", "creator_dashboard")

/**
 * Tabs that can be hidden under "App bearbeiten" (route to label). The stored hidden items
 * (UserPreferences.hiddenNavItems) are these routes. Chats and Status are always visible.
 */
internal val HIDEABLE_NAV_ITEMS = listOf(
    "sparks_feed" to "Sparks",
    "dating" to "Nearby",
    "vip" to "VIP",
    "creator_dashboard" to "Creator",
)

/**
 * The tabs of the bottom navigation bar. Chats and Status are always there; the other tabs only
 * when their show flag is set. Badge values are read here, so a new count only recomposes the
 * bar content.
 */
@Composable
internal fun RowScope.BottomBarContent(
    currentRoute: String?,
    mainActivity: MainActivity,
    navController: NavHostController,
    showNearby: Boolean,
    showCreator: Boolean,
    showSparks: Boolean,
    showVip: Boolean,
    chatBadgeCount: State<Int>,
    hasUnseenStatuses: State<Boolean>,
    nearbyBadgeCount: State<Int>,
) {
    BottomBarItem("contacts", "Chats", Icons.AutoMirrored.Filled.Chat, currentRoute, navController, badgeCount = chatBadgeCount.value)
    // Opening the status tab marks the statuses as seen, which clears the dot.
    BottomBarItem(
        "statuses", "Status", Icons.Default.DonutLarge, currentRoute, navController,
        showDot = hasUnseenStatuses.value,
        onSelected = { mainActivity.viewModel.markStatusTabSeen() },
    )
    if (showSparks) {
        BottomBarItem("sparks_feed", "Sparks", Icons.Default.AutoAwesome, currentRoute, navController)
    }
    if (showNearby) {
        BottomBarItem("dating", "Nearby", Icons.Default.LocationOn, currentRoute, navController, badgeCount = nearbyBadgeCount.value)
    }
    if (showVip) {
        BottomBarItem("vip", "VIP", Icons.Default.WorkspacePremium, currentRoute, navController)
    }
    if (showCreator) {
        BottomBarItem("creator_dashboard", "Creator", Icons.Default.Dashboard, currentRoute, navController)
    }
}

/**
 * One tab. Switching tabs pops back to the contacts root and saves the state of the tab left, so
 * each tab keeps its own stack and scroll position; tapping the current tab does nothing.
 */
@Composable
private fun RowScope.BottomBarItem(
    route: String,
    label: String,
    icon: ImageVector,
    currentRoute: String?,
    navController: NavHostController,
    badgeCount: Int = 0,
    showDot: Boolean = false,
    onSelected: () -> Unit = {},
) {
    val selected = currentRoute == route
    NavigationBarItem(
        selected = selected,
        onClick = {
            if (!selected) {
                onSelected()
                navController.navigate(route) {
                    popUpTo("contacts") { saveState = true }
                    launchSingleTop = true
                    restoreState = true
                }
            }
        },
        icon = {
            BadgedBox(
                badge = {
                    // Counts above 99 are shown as "99+".
                    if (badgeCount > 0) Badge { Text(if (badgeCount > 99) "99+" else badgeCount.toString()) }
                    else if (showDot) Badge()
                },
            ) { Icon(icon, contentDescription = null) }
        },
        label = { Text(label) },
    )
}

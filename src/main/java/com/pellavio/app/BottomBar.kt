/*
 * Packs every input of the bottom navigation bar into a callable object whose invoke emits the bar
 * during composition. Feature flags and badge states pass unchanged to BottomBarContent, which
 * draws the items inside a NavigationBar coloured from the theme's surface and primary colours.
 */
package com.pellavio.app

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.navigation.NavHostController

// Bottom navigation bar, shown only on compact layouts for the top-level routes.
internal class BottomBar(
    private val isCompact: Boolean,
    private val bottomBarRoutes: List<String>,
    private val currentRoute: String?,
    private val mainActivity: MainActivity,
    private val navController: NavHostController,
    private val showNearby: Boolean,
    private val showCreator: Boolean,
    private val showSparks: Boolean,
    private val showVip: Boolean,
    private val chatBadgeCount: State<Int>,
    private val hasUnseenStatuses: State<Boolean>,
    private val nearbyBadgeCount: State<Int>,
) {
    @Composable
    operator fun invoke() {
            // A null currentRoute is never contained in the list, so the bar stays hidden while no
            // destination is current; on wide layouts nothing at all is emitted.
            if (isCompact && currentRoute in bottomBarRoutes) {
                NavigationBar(
                    containerColor = MaterialTheme.colorScheme.surface,
                    contentColor = MaterialTheme.colorScheme.primary
                ) {
                    // The badge counts stay State objects here; this class never reads their
                    // values itself.
                    BottomBarContent(
                        currentRoute,
                        mainActivity,
                        navController,
                        showNearby = showNearby,
                        showCreator = showCreator,
                        showSparks = showSparks,
                        showVip = showVip,
                        chatBadgeCount = chatBadgeCount,
                        hasUnseenStatuses = hasUnseenStatuses,
                        nearbyBadgeCount = nearbyBadgeCount
                    )
                }
            }
        }
    }

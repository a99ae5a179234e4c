/*
 * Turns each user action on the contact list screen into a navigation call, building route strings
 * from ids or section names and passing them to the shared NavHostController. Most callbacks push
 * a fixed route. The logout callback also clears the back stack before it shows the login route.
 */
package com.pellavio.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.pellavio.app.ui.screens.ContactlistScreen

internal class ContactlistRoute(
    private val activity: MainActivity,
    private val navController: NavHostController
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry
    ) {
            // Uses the activity-wide view model instead of one scoped to this back stack entry, so
            // this screen shares state with the other routes that read activity.viewModel.
            val viewModel = activity.viewModel

            ContactlistScreen(
                viewModel = viewModel,
                onChatClick = { chatId ->
                    navController.navigate("chat/$chatId")
                },
                onGroupChatClick = { groupId ->
                    navController.navigate("chat/$groupId?isGroup=true")
                },
                onSettingsSectionClick = { section ->
                    navController.navigate("settings/$section")
                },
                onStatusClick = { statusId ->
                    navController.navigate("status_view/$statusId")
                },
                onDeviceManagementClick = {
                    navController.navigate("devices")
                },
                onCoinStoreClick = {
                    navController.navigate("coins")
                    },
                onJumpOrDieClick = {
                    navController.navigate("jump_or_die_solo")
                },
                onPinballClick = {
                    navController.navigate("pinball_solo")
                },
                onAgeVerificationClick = {
                    navController.navigate("age_verification")
                    },
                onAppSettingsClick = {
                    navController.navigate("settings/app_settings")
                    },
                onNotificationsSettingsClick = {
                    navController.navigate("settings/notifications")
                    },
                onContactImportClick = {
                    navController.navigate("contact_import")
                    },
                onBlockedUsersClick = {
                    navController.navigate("blocked_users")
                    },
                onSupportClick = {
                    navController.navigate("support")
                },
                onPayForCreatorClick = {
                    navController.navigate("pay_for_creator")
                },
                onSketchNCheckClick = {
                    navController.navigate("sketch_n_check_lobby")
                },
                onGamesClick = {
                    navController.navigate("games")
                },
                onFamilyClick = {
                    navController.navigate("family")
                },
                onLogout = {
                    // Clear the whole back stack so the user cannot return after logging out
                    navController.navigate("login") {
                        popUpTo(0) { inclusive = true }
                    }
                }
            )
    }
}

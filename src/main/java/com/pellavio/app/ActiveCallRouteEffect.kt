/*
 * Sends the user to a voice or video call screen when a call partner id and a signed-in user both
 * exist, unless a call screen is already current.
 */
package com.pellavio.app

import androidx.compose.runtime.State
import androidx.navigation.NavHostController
import com.pellavio.app.data.local.UserEntity

// Routes to the call screen when a call is active.
internal suspend fun activeCallRouteEffect(
    navController: NavHostController,
    activeCallPartnerIdState: State<String?>,
    currentUserState: State<UserEntity?>,
    activeCallTypeState: State<String?>
) {
    if (activeCallPartnerIdState.value != null && currentUserState.value != null) {
        val currentRoute = navController.currentBackStackEntry?.destination?.route
        // Any type other than exactly "VOICE", null included, gives the video route: partner "42"
        // with a null type yields "video_call/42".
        val callRoute = if (activeCallTypeState.value == "VOICE")
            "voice_call/${activeCallPartnerIdState.value}"
        else
            "video_call/${activeCallPartnerIdState.value}"
        if (currentRoute != null && !currentRoute.startsWith("video_call") && !currentRoute.startsWith("voice_call")) {
            navController.navigate(callRoute) {
                launchSingleTop = true
            }
        }
    }
}

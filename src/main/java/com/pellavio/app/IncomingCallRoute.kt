/*
 * Shows the pending incoming call held in the view model's incomingCall state and routes the
 * user's answer. Accepting navigates to a call route and then tells the view model; declining
 * tells the view model first and then pops back.
 */
package com.pellavio.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.pellavio.app.ui.screens.IncomingCallScreen

/** Navigation destination showing the pending incoming call, if any. */
class IncomingCallRoute(
    private val activity: MainActivity,
    private val navController: NavHostController
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // collectAsState recomposes this route whenever incomingCall changes, and nothing is drawn
        // while it is null.
        val incoming = activity.viewModel.incomingCall.collectAsState().value
        // On accept, any callType other than exactly "VOICE" opens video_call/<callerId>, and
        // popUpTo with inclusive removes incoming_call so that backing out of the call skips this
        // screen.
        incoming?.let { call ->
            IncomingCallScreen(
                callerName = call.callerName,
                callerProfileImageUrl = call.callerImageUrl,
                isGroupCall = call.isGroupCall,
                groupParticipants = call.groupParticipants,
                groupName = call.groupName,
                callType = call.callType,
                onAccept = {
                    val route = if (call.callType == "VOICE") "voice_call/${call.callerId}" else "video_call/${call.callerId}"
                    navController.navigate(route) { popUpTo("incoming_call") { inclusive = true } }
                    activity.viewModel.acceptCall()
                },
                onDecline = {
                    activity.viewModel.declineCall()
                    navController.popBackStack()
                }
            )
        }
    }
}

/*
 * Turns a navigation entry into a ChatVideoEditorScreen call, reading uri, chatId and isGroup with
 * empty or false defaults and passing the activity's viewModel plus a back action that pops the
 * stack.
 */
package com.pellavio.app

import android.net.Uri

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.pellavio.app.ui.screens.ChatVideoEditorScreen

/**
 * Composable route wrapper for ChatVideoEditorScreen.
 * Parses nav arguments and wires in the back callback.
 */
class MainActivityChatVideoRoute(
    private val activity: MainActivity,
    private val navController: NavHostController
) {

    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        val uriStr = entry.arguments?.getString("uri") ?: ""
        val chatId = entry.arguments?.getString("chatId") ?: ""
        val isGroup = entry.arguments?.getBoolean("isGroup") ?: false

        // A blank or missing uri gives a null videoUri instead of a parsed empty Uri.
        val decodedUri = if (uriStr.isNotBlank()) Uri.parse(uriStr) else null
        // Remembered per navController so recompositions reuse one lambda.
        val onBack: () -> Unit = remember(navController) { { navController.popBackStack() } }

        ChatVideoEditorScreen(
            videoUri = decodedUri,
            chatId = chatId,
            isGroup = isGroup,
            viewModel = activity.viewModel,
            onBack = onBack
        )
    }
}

/*
 * Turns the navigation arguments of the image editor route into an ImageEditorScreen bound to the
 * activity's view model and nav controller.
 */
package com.pellavio.app

import android.net.Uri
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.pellavio.app.ui.screens.ImageEditorScreen

internal class ImageEditorDestination(
    private val mainActivity: MainActivity,
    private val navController: NavHostController,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
            // A missing uri, chatId or partnerId argument becomes an empty string, so none of
            // these reach the screen as null.
            val uriStr = entry.arguments?.getString("uri") ?: ""
            val chatId = entry.arguments?.getString("chatId") ?: ""
            val partnerId = entry.arguments?.getString("partnerId") ?: ""
            // The caption argument is handed on as paramsStr and may stay null.
            val paramsStr = entry.arguments?.getString("caption")
            // With a blank or missing uri nothing is composed for this entry, so Uri.parse is
            // never called on an empty string.
            if (uriStr.isNotBlank()) {
                ImageEditorScreen(
                    imageUri = Uri.parse(uriStr),
                    chatId = chatId,
                    partnerId = partnerId,
                    paramsStr = paramsStr,
                    viewModel = mainActivity.viewModel,
                    navController = navController
                )
            }
        }
    }

/*
 * Connects the share target screen to navigation. It builds remembered callbacks for opening a
 * chat, going back, editing a shared image and creating a status, then passes them with the
 * activity's view model to ShareTargetScreen. Opening a chat or a status removes share_target from
 * the back stack, while the image editor is pushed on top of it.
 */
package com.pellavio.app

import android.net.Uri

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.pellavio.app.ui.screens.ShareTargetScreen

class ShareTargetDestination(
    private val activity: MainActivity,
    private val navController: NavHostController,
) {

    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry,
    ) {
        val viewModel = activity.viewModel
        val onOpenChat: (partnerId: String, isGroup: Boolean) -> Unit = remember(navController) {
            { partnerId, isGroup ->
                val route = if (isGroup) "chat/$partnerId?isGroup=true" else "chat/$partnerId"
                navController.navigate(route) {
                    // Setting inclusive also removes share_target itself, so pressing back in the
                    // chat does not return to the share screen.
                    popUpTo("share_target") { inclusive = true }
                }
            }
        }
        val onBack: () -> Unit = remember(navController) { { navController.popBackStack() } }
        val onEditImage: (imageUri: Uri, partnerId: String, caption: String?) -> Unit =
            remember(navController) {
                { imageUri, partnerId, caption ->
                    val encodedUri = android.net.Uri.encode(imageUri.toString())
                    // A null or blank caption adds no parameter. Otherwise the caption is
                    // URI-encoded, so "hi there" becomes caption=hi%20there.
                    val captionParam = if (caption.isNullOrBlank()) "" else "&caption=${android.net.Uri.encode(caption)}"
                    // partnerId fills both chatId and partnerId and is inserted without encoding.
                    navController.navigate("image_editor?uri=$encodedUri&chatId=$partnerId&partnerId=$partnerId$captionParam")
                }
            }
        val onCreateStatus: () -> Unit = remember(navController) {
            { navController.navigate("status_create") { popUpTo("share_target") { inclusive = true } } }
        }
        ShareTargetScreen(
            viewModel = viewModel,
            onOpenChat = onOpenChat,
            onBack = onBack,
            onEditImage = onEditImage,
            onCreateStatus = onCreateStatus
        )
    }
}

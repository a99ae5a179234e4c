/*
 * Shows a full-screen 3D viewer. It reads the URL, filename and texture URL route arguments and
 * decodes both URLs as UTF-8. It then passes them to the viewer screen with a back callback that
 * pops the back stack.
 */
package com.pellavio.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.pellavio.app.ui.screens.FullScreen3DViewerScreen

class FullScreen3DViewerDestination(
    private val navController: NavHostController,
) {

    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry,
    ) {
        val encodedUrl = backStackEntry.arguments?.getString("encodedUrl") ?: ""
        val filename = backStackEntry.arguments?.getString("filename") ?: "3D-Datei"
        val encodedTextureUrl = backStackEntry.arguments?.getString("textureUrl") ?: ""
        // URLDecoder also turns each '+' into a space, so the encoded argument must use %2B for a
        // literal plus.
        val decodedUrl = java.net.URLDecoder.decode(encodedUrl, "UTF-8")
        // An absent texture argument is left as an empty string and is not decoded.
        val decodedTextureUrl = if (encodedTextureUrl.isNotEmpty()) {
            java.net.URLDecoder.decode(encodedTextureUrl, "UTF-8")
        } else { "" }
        val nav = navController
        // Keying remember on the controller keeps the same lambda across recompositions until the
        // controller changes.
        val onBack: () -> Unit = remember(nav) { { nav.popBackStack() } }
        FullScreen3DViewerScreen(
            url = decodedUrl,
            filename = filename,
            textureUrl = decodedTextureUrl,
            onBack = onBack
        )
    }
}

/*
 * Wraps the chat attachment picker in an elevated, full-width surface. The class is built once
 * with every picker launcher, the location permission launcher, the sheet state, a coroutine scope
 * and five boolean visibility states. Calling it as a composable hands all of them, in constructor
 * order, to ChatScreen33Content17Inner inside the surface. It keeps no state of its own, and the
 * MutableState flags are shared with the caller, so any code that reads or writes them sees the
 * same values.
 */
package com.pellavio.app.ui.screens

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SheetState
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope

/**
 * The image and video launchers return a list of Uris, the other pickers a single nullable Uri,
 * and the location launcher a Boolean grant result. These types must match what
 * ChatScreen33Content17Inner accepts.
 */
class ChatAttachPanel(
    private val imageLauncher: ManagedActivityResultLauncher<String, List<Uri>>,
    private val videoLauncher: ManagedActivityResultLauncher<String, List<Uri>>,
    private val audioMusicLauncher: ManagedActivityResultLauncher<String, Uri?>,
    private val audioLauncher: ManagedActivityResultLauncher<String, Uri?>,
    private val documentLauncher: ManagedActivityResultLauncher<String, Uri?>,
    private val codeLauncher: ManagedActivityResultLauncher<String, Uri?>,
    private val context: Context,
    private val scope: CoroutineScope,
    private val sheetState: SheetState,
    private val locationPermLauncher: ManagedActivityResultLauncher<String, Boolean>,
    private val threeDLauncher: ManagedActivityResultLauncher<String, Uri?>,
    private val showAttachPanelState: MutableState<Boolean>,
    private val showLocationSubMenuState: MutableState<Boolean>,
    private val showAttachSheetState: MutableState<Boolean>,
    private val showPollDialogState: MutableState<Boolean>,
    private val showContactPickerDialogState: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(animatedVisibilityScope: AnimatedVisibilityScope) {
        // Attach panel surface shown while the AnimatedVisibility is visible
        Surface(
            modifier = Modifier.fillMaxWidth(),
            color = MaterialTheme.colorScheme.surface,
            tonalElevation = 8.dp,
                shadowElevation = 8.dp,
            ) {
                // The arguments are passed by position, so their order here must follow the
                // parameter order of ChatScreen33Content17Inner.
                ChatScreen33Content17Inner(
                imageLauncher,
                videoLauncher,
                audioMusicLauncher,
                audioLauncher,
                documentLauncher,
                codeLauncher,
                context,
                scope,
                sheetState,
                locationPermLauncher,
                threeDLauncher,
                showAttachPanelState,
                showLocationSubMenuState,
                showAttachSheetState,
                showPollDialogState,
                showContactPickerDialogState,
                )
            }
    }
}

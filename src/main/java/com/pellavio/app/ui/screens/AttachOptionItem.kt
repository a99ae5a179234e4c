/*
 * Renders one cell of the attach-sheet grid by reading the icon, label and color at the given
 * index, building an AttachOptionClick for that label, and passing it to AttachOption. The class
 * holds the same launchers, context, view model and state holders as AttachOptionClick and
 * forwards them unchanged. It thereby links the grid's per-index item content to the label-based
 * click dispatch. Remembering the handler keeps one instance across recompositions while its keys
 * stay the same.
 */
package com.pellavio.app.ui.screens

import androidx.compose.runtime.remember
import com.pellavio.app.data.local.MessageEntity
import com.pellavio.app.ui.MainViewModel

/**
 * Grid item content for one attach-sheet option, rendered with a remembered click handler.
 */
private class AttachOptionItem(
    private val items: List<Triple<androidx.compose.ui.graphics.vector.ImageVector, String, androidx.compose.ui.graphics.Color>>,
    private val imageLauncher: androidx.activity.compose.ManagedActivityResultLauncher<String, List<@JvmWildcard android.net.Uri>>,
    private val videoLauncher: androidx.activity.compose.ManagedActivityResultLauncher<String, List<@JvmWildcard android.net.Uri>>,
    private val audioMusicLauncher: androidx.activity.compose.ManagedActivityResultLauncher<String, android.net.Uri?>,
    private val audioLauncher: androidx.activity.compose.ManagedActivityResultLauncher<String, android.net.Uri?>,
    private val documentLauncher: androidx.activity.compose.ManagedActivityResultLauncher<String, android.net.Uri?>,
    private val codeLauncher: androidx.activity.compose.ManagedActivityResultLauncher<String, android.net.Uri?>,
    private val context: android.content.Context,
    private val locationPermLauncher: androidx.activity.compose.ManagedActivityResultLauncher<String, Boolean>,
    private val threeDLauncher: androidx.activity.compose.ManagedActivityResultLauncher<String, android.net.Uri?>,
    private val viewModel: MainViewModel,
    private val onNavigateToVideoEditorEmpty: (() -> Unit)?,
    private val showAttachSheet: androidx.compose.runtime.MutableState<Boolean>,
    private val showLocationSubMenu: androidx.compose.runtime.MutableState<Boolean>,
    private val showPollDialog: androidx.compose.runtime.MutableState<Boolean>,
    private val showContactPickerDialog: androidx.compose.runtime.MutableState<Boolean>,
    private val replyToMessage: androidx.compose.runtime.MutableState<MessageEntity?>,
) {
    @androidx.compose.runtime.Composable
    operator fun invoke(
        scope: androidx.compose.foundation.lazy.grid.LazyGridItemScope,
        index: Int,
    ) {
        // index must lie within items, or the list lookup throws IndexOutOfBoundsException.
        val (icon, label, color) = items[index]

        // The keys cover the label, launchers, context, view model and navigation callback but not
        // the five state holders, so the cached handler is rebuilt only when one of the keyed
        // values changes.
        val onClick = remember(
            label, imageLauncher, videoLauncher, audioMusicLauncher, audioLauncher, documentLauncher,
            codeLauncher, context, locationPermLauncher, threeDLauncher, viewModel, onNavigateToVideoEditorEmpty,
        ) {
            AttachOptionClick(label, imageLauncher, videoLauncher, audioMusicLauncher, audioLauncher, documentLauncher, codeLauncher, context, locationPermLauncher, threeDLauncher, viewModel, onNavigateToVideoEditorEmpty, showAttachSheet, showLocationSubMenu, showPollDialog, showContactPickerDialog, replyToMessage)
        }
        // While the keys hold, AttachOption receives the same onClick instance on every
        // recomposition instead of a fresh lambda.
        AttachOption(icon, label, color, onClick)
    }
}

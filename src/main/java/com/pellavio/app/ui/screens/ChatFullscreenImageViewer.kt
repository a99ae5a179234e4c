package com.pellavio.app.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.pellavio.app.data.local.MessageEntity
import com.pellavio.app.ui.MainViewModel

/**
 * A chat picture over the whole screen ([FullscreenImageContent]: zoom, download, forward, delete,
 * edit): "Edit" hands the picture to [onEdit], "View Info" shows what the message tells of it.
 */
@Composable
internal fun ChatFullscreenImageViewer(
    viewModel: MainViewModel,
    imageUrl: String,
    message: MessageEntity,
    isGroup: Boolean,
    onDismiss: () -> Unit,
    onEdit: (String) -> Unit,
) {
    val showFullscreen = remember(imageUrl) { mutableStateOf(true) }
    val showMediaInfo = remember(imageUrl) { mutableStateOf(false) }
    val showImageEditor = remember(imageUrl) { mutableStateOf(false) }
    LaunchedEffect(showFullscreen.value, showImageEditor.value) {
        if (showImageEditor.value) onEdit(imageUrl)
        if (!showFullscreen.value) onDismiss()
    }
    Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        FullscreenImageContent(viewModel, imageUrl, message, isGroup, showMediaInfo, showFullscreen, showImageEditor)
    }
    if (showMediaInfo.value) ChatMediaInfoDialog(message, imageUrl, viewModel) { showMediaInfo.value = false }
}

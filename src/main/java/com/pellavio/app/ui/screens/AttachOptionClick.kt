/*
 * Maps a tapped attach-sheet label to its action. Most labels close the sheet and start a content
 * picker with a MIME filter; others switch dialog flags, ask for fine location permission, or move
 * the current reply into the view model before opening the video editor. Because it implements
 * Function0, an instance can be passed straight in as a click callback. Its writes to the
 * MutableState holders it receives are what the surrounding UI reads to show or hide the sheet,
 * sub-menu and dialogs.
 */
package com.pellavio.app.ui.screens

import com.pellavio.app.data.local.MessageEntity
import com.pellavio.app.ui.MainViewModel

/**
 * Click handler for a single attach-sheet option, dispatched by its label.
 */
internal class AttachOptionClick(
    private val label: String,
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
) : Function0<Unit> {
    // Matching is exact on the displayed text, including the newlines inside the 3D-file and
    // voice-message labels; any other label reaches the empty else branch and the click does
    // nothing.
    override fun invoke(): Unit = when (label) {
        "Bild" -> { showAttachSheet.value = false; imageLauncher.launch("image/*") }
        "Video" -> { showAttachSheet.value = false; videoLauncher.launch("video/*") }
        "Musik" -> { showAttachSheet.value = false; audioMusicLauncher.launch("audio/*") }
        "Dokument" -> { showAttachSheet.value = false; documentLauncher.launch("*/*") }
        "Code" -> { showAttachSheet.value = false; codeLauncher.launch("*/*") }
        "3D-Datei\n.stl .obj .3mf" -> { showAttachSheet.value = false; threeDLauncher.launch("*/*") }
        "Standort" -> {
            val fineLoc = android.Manifest.permission.ACCESS_FINE_LOCATION
            // Only fine location counts here, so a user who granted coarse location alone still
            // takes the permission-request branch.
            val hasFineLoc = context.checkSelfPermission(fineLoc) == android.content.pm.PackageManager.PERMISSION_GRANTED
            if (hasFineLoc) {
                // Sheet stays open so the location sub-menu can be shown in it.
                showLocationSubMenu.value = true
            } else {
                // The sheet closes before the system permission dialog appears; what follows the
                // user's answer is left to locationPermLauncher's result callback, not to this
                // handler.
                showAttachSheet.value = false
                locationPermLauncher.launch(fineLoc)
            }
        }
        "Umfrage" -> { showAttachSheet.value = false; showPollDialog.value = true }
        "Kontakte" -> { showAttachSheet.value = false; showContactPickerDialog.value = true }
        "Video-Editor" -> {
            showAttachSheet.value = false
            // Move the current reply into the view model's pending media reply,
            // then open the video editor.
            val reply = replyToMessage.value
            // Clearing the local reply here leaves it carried only by the view model's pending
            // media reply once the editor opens.
            replyToMessage.value = null
            // With no reply selected, all four arguments are null.
            viewModel.setPendingMediaReply(
                reply?.content,
                reply?.senderId,
                reply?.mediaType,
                reply?.messageId,
            )
            // With a null callback the sheet still closes and the reply is still moved, but no
            // editor opens.
            onNavigateToVideoEditorEmpty?.invoke()
        }
        "Sprach-\nnachricht" -> { showAttachSheet.value = false; audioLauncher.launch("audio/*") }
        else -> {}
    }
}

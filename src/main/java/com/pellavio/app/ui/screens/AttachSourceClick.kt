/*
 * Builds the click handler for one entry of the attach panel, chosen by that entry's display
 * label. The returned lambda first hides the panel. It then starts a system content picker with a
 * MIME filter, sets a dialog flag, or, for the location entry, either opens the bottom sheet or
 * asks for location permission. Nothing runs until the lambda is invoked, so one handler can be
 * built per entry and called later.
 */
package com.pellavio.app.ui.screens

import android.net.Uri

import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.SheetState

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Labels are matched exactly, including the embedded line breaks, so a label with no matching
 * branch only closes the panel.
 */
@OptIn(ExperimentalMaterial3Api::class)
private fun AttachSourceClick(
    label: String,
    imageLauncher: androidx.activity.compose.ManagedActivityResultLauncher<String, List<Uri>>,
    videoLauncher: androidx.activity.compose.ManagedActivityResultLauncher<String, List<Uri>>,
    audioMusicLauncher: androidx.activity.compose.ManagedActivityResultLauncher<String, Uri?>,
    audioLauncher: androidx.activity.compose.ManagedActivityResultLauncher<String, Uri?>,
    documentLauncher: androidx.activity.compose.ManagedActivityResultLauncher<String, Uri?>,
    codeLauncher: androidx.activity.compose.ManagedActivityResultLauncher<String, Uri?>,
    threeDLauncher: androidx.activity.compose.ManagedActivityResultLauncher<String, Uri?>,
    showAttachPanel: androidx.compose.runtime.MutableState<Boolean>,
    showLocationSubMenu: androidx.compose.runtime.MutableState<Boolean>,
    showAttachSheet: androidx.compose.runtime.MutableState<Boolean>,
    showPollDialog: androidx.compose.runtime.MutableState<Boolean>,
    showContactPickerDialog: androidx.compose.runtime.MutableState<Boolean>,
    sheetState: SheetState,
    scope: CoroutineScope,
    locationPermLauncher: androidx.activity.compose.ManagedActivityResultLauncher<String, Boolean>,
    context: android.content.Context
): () -> Unit {
    return {
        // This runs for every label, so the panel closes even when permission is missing or the
        // label matches nothing.
        showAttachPanel.value = false
        when (label) {
            "Dokument" -> documentLauncher.launch("*/*")
            "Musik" -> audioMusicLauncher.launch("audio/*")
            "Sprach-\nnachricht" -> audioLauncher.launch("audio/*")
            "Standort" -> {
                // With fine location already granted, the sub-menu flag is set at once. The sheet
                // is opened inside the coroutine because sheetState.show() suspends while it
                // animates.
                if (context.checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION) == android.content.pm.PackageManager.PERMISSION_GRANTED) {
                    showLocationSubMenu.value = true
                    scope.launch {
                        showAttachSheet.value = true
                        sheetState.show()
                    }
                } else {
                    // This path only asks for the permission and sets neither the sub-menu flag
                    // nor the sheet flag.
                    locationPermLauncher.launch(android.Manifest.permission.ACCESS_FINE_LOCATION)
                }
            }
            "Kontakte" -> showContactPickerDialog.value = true
            "Code" -> codeLauncher.launch("*/*")
            "Umfrage" -> showPollDialog.value = true
            "Bild" -> imageLauncher.launch("image/*")
            "Video" -> videoLauncher.launch("video/*")
            "3D-Datei\n.stl .obj .3mf" -> threeDLauncher.launch("*/*")
        }
    }
}

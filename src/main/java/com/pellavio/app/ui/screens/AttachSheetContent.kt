/*
 * Renders the content of the attach bottom sheet as a composable that draws into a caller's
 * ColumnScope. It shows either a location submenu or a grid of 13 attachment actions. The caller
 * owns the MutableState flags: showLocationSubMenu picks the branch, showAttachSheet closes the
 * sheet, and the other flags open dialogs or panels. Each grid cell matches its label string to
 * start a passed-in launcher, set a flag, or navigate. The class only launches the pickers; it
 * never sees their results.
 */
package com.pellavio.app.ui.screens

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Brush
import androidx.compose.material.icons.filled.Code
import androidx.compose.material.icons.filled.Contacts
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.EmojiEmotions
import androidx.compose.material.icons.filled.Image
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.Movie
import androidx.compose.material.icons.filled.MusicNote
import androidx.compose.material.icons.filled.Poll
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material.icons.filled.ViewInAr
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import com.pellavio.app.data.local.MessageEntity
import com.pellavio.app.ui.MainViewModel

// ============================================================
// Attach Bottom-Sheet Content
// ============================================================
internal class AttachSheetContent(
    private val context: Context,
    private val chatId: String,
    private val isGroup: Boolean,
    private val viewModel: MainViewModel,
    private val onNavigateToLiveMaps: ((String) -> Unit)?,
    private val showLocationSubMenu: MutableState<Boolean>,
    private val showAttachSheet: MutableState<Boolean>,
    private val imageLauncher: ManagedActivityResultLauncher<String, List<Uri>>,
    private val videoLauncher: ManagedActivityResultLauncher<String, List<Uri>>,
    private val audioMusicLauncher: ManagedActivityResultLauncher<String, Uri?>,
    private val audioLauncher: ManagedActivityResultLauncher<String, Uri?>,
    private val documentLauncher: ManagedActivityResultLauncher<String, Uri?>,
    private val codeLauncher: ManagedActivityResultLauncher<String, Uri?>,
    private val locationPermLauncher: ManagedActivityResultLauncher<String, Boolean>,
    private val threeDLauncher: ManagedActivityResultLauncher<String, Uri?>,
    private val onNavigateToVideoEditorEmpty: () -> Unit,
    private val showPollDialog: MutableState<Boolean>,
    private val showContactPickerDialog: MutableState<Boolean>,
    private val replyToMessage: MutableState<MessageEntity?>,
    private val showStickerPanel: MutableState<Boolean>? = null,
    private val showSketch: MutableState<Boolean>? = null
) {
    /**
     * Declared as an operator extension on ColumnScope, so the caller calls the instance like a
     * function from inside a Column. Reading showLocationSubMenu.value here makes recomposition
     * switch between the submenu and the grid whenever the flag changes.
     */
    @Composable
    operator fun ColumnScope.invoke() {
        // ── Top-level Attach Grid ─────────────────────────────────────────────
            if (showLocationSubMenu.value) {
                // Arguments are positional, so their order must match the callee: context, chatId,
                // a back callback, a send-text callback, a live-maps callback, then a
                // reverse-geocode lambda that passes latitude and longitude to the view model.
                AttachLocationSubMenu(
                    context,
                    chatId,
                    // back
                    { showLocationSubMenu.value = false },
                    // send the location as a text message
                    { message: String ->
                        if (isGroup) viewModel.sendGroupMessage(chatId, message)
                        else viewModel.sendMessage(chatId, message)
                        // Both flags are cleared after a send. If the submenu flag were left true,
                        // the next time the sheet opened it would show the submenu instead of the
                        // grid.
                        showAttachSheet.value = false
                        showLocationSubMenu.value = false
                    },
                    // open live maps
                    {
                        // The sheet closes before navigation. Because onNavigateToLiveMaps is
                        // nullable, a null callback still closes the sheet and submenu but
                        // navigates nowhere.
                        showAttachSheet.value = false
                        showLocationSubMenu.value = false
                        onNavigateToLiveMaps?.invoke(chatId)
                    },
                    { latitude, longitude -> viewModel.reverseGeocode(latitude, longitude) }
                )
            } else {
                // Fixed 4-column grid with equal cell sizes
                val attachItems = listOf(
                    Triple(Icons.Default.Image, "Bild", Color(0xFF4CAF50)),
                    Triple(Icons.Default.Videocam, "Video", Color(0xFF2196F3)),
                    Triple(Icons.Default.MusicNote, "Musik", Color(0xFFFF9800)),
                    Triple(Icons.Default.Mic, "Sprach-\nnachricht", Color(0xFFE91E63)),
                    Triple(Icons.Default.Description, "Dokument", Color(0xFF607D8B)),
                    Triple(Icons.Default.Code, "Code", Color(0xFF37474F)),
                    Triple(Icons.Default.LocationOn, "Standort", Color(0xFF009688)),
                    Triple(Icons.Default.Poll, "Umfrage", Color(0xFF9C27B0)),
                    Triple(Icons.Default.ViewInAr, "3D-Datei\n.stl .obj .3mf", Color(0xFFA8A800)),
                    Triple(Icons.Default.Contacts, "Kontakte", Color(0xFF00BCD4)),
                    Triple(Icons.Default.Movie, "Video-Editor", Color(0xFF3F51B5)),
                    Triple(Icons.Default.EmojiEmotions, "Sticker", Color(0xFFE040FB)),
                    Triple(Icons.Default.Brush, "Skizze", Color(0xFF795548))
                )
                // Fills the sheet's width, with 32.dp of bottom padding below the grid.
                Column(
                    modifier = Modifier.fillMaxWidth().padding(bottom = 32.dp),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    // Heading text that sits above the grid.
                    Text(
                        "Anhang senden",
                        modifier = Modifier.padding(horizontal = 24.dp, vertical = 12.dp),
                        fontSize = 16.sp,
                        fontWeight = FontWeight.Bold
                    )
                    // Thirteen items in four fixed columns give four rows (4 + 4 + 4 + 1). Scrolling is
                    // off, so the grid shows its full height inside the sheet.
                    LazyVerticalGrid(
                        columns = GridCells.Fixed(4),
                        modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp),
                        userScrollEnabled = false
                    ) {
                        // Each Triple is destructured into its icon, label and colour. The label
                        // serves as the display text, the accessibility description and the key
                        // for the click dispatch.
                        items(attachItems) { (icon, label, color) ->
                            Column(
                                modifier = Modifier.fillMaxWidth().height(90.dp)
                                    .clickable {
                                        when (label) {
                                            "Bild" -> imageLauncher.launch("*/*")
                                            "Video" -> videoLauncher.launch("*/*")
                                            "Musik" -> audioMusicLauncher.launch("*/*")
                                            "Sprach-\nnachricht" -> audioLauncher.launch("*/*")
                                            "Dokument" -> documentLauncher.launch("*/*")
                                            "Code" -> codeLauncher.launch("*/*")
                                            "Standort" -> {
                                                // The permission is checked on every tap. When it is
                                                // already granted, the submenu opens at once.
                                                // Otherwise the tap only requests the permission,
                                                // and whatever happens after a grant is up to the
                                                // callback behind locationPermLauncher.
                                                val hasPerm = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                                                // Only ACCESS_FINE_LOCATION is checked. Coarse-only
                                                // access therefore counts as not granted and leads
                                                // to the request.
                                                if (hasPerm) showLocationSubMenu.value = true
                                                else locationPermLauncher.launch(Manifest.permission.ACCESS_FINE_LOCATION)
                                            }
                                            "Umfrage" -> showPollDialog.value = true
                                            "3D-Datei\n.stl .obj .3mf" -> threeDLauncher.launch("*/*")
                                            "Kontakte" -> showContactPickerDialog.value = true
                                            "Sticker" -> { showAttachSheet.value = false; showStickerPanel?.value = true }
                                            "Skizze" -> { showAttachSheet.value = false; showSketch?.value = true }
                                            "Video-Editor" -> {
                                                // Clears the view model's list of video attachments
                                                // before navigating, so the editor starts with no
                                                // clips from an earlier session.
                                                viewModel.videoAttachmentsForEditor.clear()
                                                // Closes the sheet first, so it is not left open
                                                // when the user comes back from the editor.
                                                showAttachSheet.value = false
                                                onNavigateToVideoEditorEmpty()
                                            }
                                        }
                                    }
                                    .padding(4.dp),
                                horizontalAlignment = Alignment.CenterHorizontally,
                                verticalArrangement = Arrangement.Center
                            ) {
                                // Each cell has a 44.dp circular badge in the item's colour. Its
                                // tile is 90.dp tall, minus 4.dp of padding on every side.
                                Surface(
                                    modifier = Modifier.size(44.dp),
                                    shape = CircleShape,
                                    color = color
                                ) {
                                    // 10.dp of padding inside the 44.dp badge leaves a 24.dp white
                                    // glyph. The content description is the raw label, so
                                    // multi-line labels keep their "\n".
                                    Icon(icon, label, modifier = Modifier.padding(10.dp), tint = Color.White)
                                }
                                // Puts a 4.dp gap between the badge and the label lines. The
                                // badge, the gap and up to two 10.sp lines fit inside the 90.dp
                                // cell.
                                Spacer(modifier = Modifier.height(4.dp))
                                // Splitting on "\n" draws each part as its own Text. For example,
                                // "Sprach-\nnachricht" becomes two lines, "Sprach-" and
                                // "nachricht", and the 3D label becomes "3D-Datei" and ".stl .obj
                                // .3mf".
                                val labelLines = label.split("\n")
                                // Each part is capped at one line with a tight 10.sp line height.
                                // Long parts are therefore cut off instead of wrapping, so the
                                // number of visible lines always equals the number of
                                // "\n"-separated parts.
                                labelLines.forEach { line ->
                                    Text(
                                        text = line,
                                        fontSize = 9.sp,
                                        lineHeight = 10.sp,
                                        textAlign = androidx.compose.ui.text.style.TextAlign.Center,
                                        maxLines = 1
                                    )
                                }
                            }
                        }
                    }
                }
            }
    }
}

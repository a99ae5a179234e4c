/*
 * Shows one chat image fullscreen on black, with pinch zoom and pan, a download button, an
 * overflow menu and a back button. The shown image is picked by fsImageUrl, and the message list
 * is searched for the message that holds it, either as its own mediaUrl or inside a multi_image
 * list, so the menu can jump to that chat. Zoom and pan live in two remembered states that the
 * gesture callback writes and the image's graphicsLayer reads on each change. The dialog closes
 * when fullscreenImageUrl is set to null, and the caller owns that state.
 */
package com.pellavio.app.ui.screens

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.rememberTransformableState
import androidx.compose.foundation.gestures.transformable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.EmojiEmotions
import androidx.compose.material.icons.filled.Forum
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.pellavio.app.data.local.MessageEntity
import com.pellavio.app.ui.MainViewModel
import kotlinx.coroutines.launch

/**
 * The context parameter is used for the download call and its toast, while the menu items read
 * their own context from LocalContext; fullscreenImageUrl is only written, to null, by the back
 * button.
 */
@Composable
internal fun ChatMediaDialogContent(
    messages: List<MessageEntity>,
    fsImageUrl: String,
    viewModel: MainViewModel,
    context: android.content.Context,
    fullscreenImageUrl: androidx.compose.runtime.MutableState<String?>,
) {
            HdrWindowEffect()
            // Scale starts at 1 and stays within 1 to 6, for example 5 pinched by 1.5 gives 7.5,
            // clamped to 6.
            val scale = remember { mutableStateOf(1f) }
            // Offset is a pixel translation; at scale 2 a pan of (10, 0) adds (25, 0), and any
            // return to scale 1 snaps it back to zero.
            val offset = remember { mutableStateOf(Offset.Zero) }
            // The callback gets a zoom factor and a pan delta per gesture event; the rotation
            // argument is ignored.
            val transformState = rememberTransformableState { zoom, pan, _ ->
                scale.value = (scale.value * zoom).coerceIn(1f, 6f)
                // Panning is amplified and only kept while zoomed in
                offset.value = if (scale.value > 1f) offset.value + pan * 2.5f else Offset.Zero
            }
            // The first matching message wins; a multi_image message matches when its parsed url
            // list contains the shown url, and with no match fsMsg is null.
            val fsMsg = messages.firstOrNull { it.mediaUrl == fsImageUrl ||
                (it.mediaType == "multi_image" && it.mediaUrl?.let { url -> parseMultiImageUrls(url).contains(fsImageUrl) } == true) }
            // A null chat id is kept and checked later, so the "show in chat" item then does
            // nothing but close the menu.
            val fsChatId = fsMsg?.chatId
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(Color.Black),
                contentAlignment = Alignment.Center
            ) {
                val imgModel = androidx.compose.ui.platform.LocalContext.current
                // When no public uri is returned, the server url is loaded instead. The 2048×2048
                // bound with FIT caps the decoded bitmap while keeping its aspect ratio, so deep
                // zoom shows upscaled pixels.
                val imgRequest = coil.request.ImageRequest.Builder(imgModel)
                    .data(viewModel.getPublicMediaUri(fsImageUrl, false) ?: viewModel.toAbsoluteUrl(fsImageUrl))
                    .size(2048, 2048)
                    .scale(coil.size.Scale.FIT)
                    .build()
                // The graphicsLayer scales around the layer's default center origin and then
                // applies the translation, so zoom grows from the middle of the screen.
                Image(
                    painter = coil.compose.rememberAsyncImagePainter(imgRequest),
                    contentDescription = null,
                    modifier = Modifier
                        .fillMaxSize()
                        .graphicsLayer {
                            scaleX = scale.value
                            scaleY = scale.value
                            translationX = offset.value.x
                            translationY = offset.value.y
                        }
                        .transformable(state = transformState, canPan = { scale.value > 1f }),
                    contentScale = ContentScale.Fit
                )
                // The menu's open state is local to this dialog, so each item closes the menu
                // before doing its own work.
                val fsMenuExpanded = remember { mutableStateOf(false) }
                // Coroutines from this scope are cancelled when the dialog leaves composition,
                // which includes a download still running.
                val fsCoroutineScope = rememberCoroutineScope()
                Row(
                    modifier = Modifier.align(Alignment.TopEnd).padding(4.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Start
                ) {
                        // The toast appears before the download starts; the download always uses
                        // the absolute server url, never the public media uri that the image
                        // display tries first.
                        IconButton(onClick = {
                            android.widget.Toast.makeText(context, "Wird vorbereitet…", android.widget.Toast.LENGTH_SHORT).show()
                            fsCoroutineScope.launch { com.pellavio.app.util.downloadMedia(context, viewModel.toAbsoluteUrl(fsImageUrl)) }
                        }) {
                            Icon(Icons.Default.Download, contentDescription = "Herunterladen", tint = Color.White)
                        }
                        androidx.compose.foundation.layout.Box(
                            contentAlignment = Alignment.TopStart
                        ) {
                            // The menu button and the DropdownMenu share one Box, so the menu
                            // opens anchored at that button.
                            IconButton(onClick = { fsMenuExpanded.value = true }) {
                                Icon(Icons.Default.MoreVert, contentDescription = null, tint = Color.White)
                            }
                            DropdownMenu(expanded = fsMenuExpanded.value, onDismissRequest = { fsMenuExpanded.value = false }) {
                                // The context is read once inside the menu's composition and
                                // captured by the copy and sticker click handlers.
                                val menuContext = LocalContext.current
                                // The chat id found above for the shown image is used here; with
                                // no chat id the click just closes the menu.
                                DropdownMenuItem(
                                    text = { Text("Im Chat anzeigen") },
                                    leadingIcon = { Icon(Icons.Default.Forum, null) },
                                    onClick = {
                                        fsMenuExpanded.value = false
                                        val chatId = fsChatId
                                        if (chatId != null) {
                                            viewModel.jumpToMediaInChat(fsImageUrl, chatId)
                                        }
                                    }
                                )
                                // The raw fsImageUrl string is copied as given, without turning it
                                // into an absolute url.
                                DropdownMenuItem(
                                    text = { Text("Kopieren") },
                                    leadingIcon = { Icon(Icons.Default.ContentCopy, null) },
                                    onClick = {
                                        fsMenuExpanded.value = false
                                        val cm = menuContext.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                                        cm.setPrimaryClip(ClipData.newPlainText("image", fsImageUrl))
                                        android.widget.Toast.makeText(menuContext, "Kopiert", android.widget.Toast.LENGTH_SHORT).show()
                                    }
                                )
                                // The success toast follows the call directly, so it appears
                                // whatever saveMessageAsSticker does with the url.
                                DropdownMenuItem(
                                    text = { Text("Als Sticker speichern") },
                                    leadingIcon = { Icon(Icons.Default.EmojiEmotions, null) },
                                    onClick = {
                                        fsMenuExpanded.value = false
                                        viewModel.saveMessageAsSticker(fsImageUrl)
                                        android.widget.Toast.makeText(menuContext, "Als Sticker gespeichert", android.widget.Toast.LENGTH_SHORT).show()
                                    }
                                )
                            }
                        }
                        // Back only clears the shared url state, and the caller hides this dialog
                        // when it sees null.
                        IconButton(onClick = { fullscreenImageUrl.value = null }) {
                            Icon(Icons.Default.ArrowBack, contentDescription = "Zurück", tint = Color.White)
                        }
                }
            }
}

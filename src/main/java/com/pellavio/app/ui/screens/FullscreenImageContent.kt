/*
 * Shows a message's image full screen on black, with pinch zoom and pan, and a top-right toolbar
 * holding an overflow menu, an edit button and a close button. The caller owns the three
 * MutableState flags, and the screen flips them to open the info view, switch to the editor or
 * close itself. Zoom and pan live in local remembered state and are applied through a graphics
 * layer, not by reloading the image. Menu actions hand off to MainViewModel, and Download and
 * Delete appear only under conditions checked on each recomposition.
 */
package com.pellavio.app.ui.screens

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
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.DeleteForever
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Forward
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.Divider
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import coil.compose.rememberAsyncImagePainter
import coil.request.ImageRequest
import coil.size.Scale
import com.pellavio.app.ui.MainViewModel
import kotlin.ranges.coerceIn

/**
 * When viewModel is null, the image loads straight from imageUrl, Download is hidden, and Forward
 * and Delete do nothing.
 */
@Composable
fun FullscreenImageContent(
    viewModel: MainViewModel?,
    imageUrl: String,
    message: com.pellavio.app.data.local.MessageEntity,
    isGroup: Boolean,
    showMediaInfo: MutableState<Boolean>,
    showFullscreen: MutableState<Boolean>,
    showImageEditor: MutableState<Boolean>
) {
    // Scale and offset survive recomposition but are not keyed to imageUrl, so they persist as
    // long as this composable stays composed.
    var scale by remember { mutableStateOf(1f) }
    var offset by remember { mutableStateOf(Offset.Zero) }
    // Zoom is clamped to 1x..6x; the offset resets once fully zoomed out
    val state = rememberTransformableState { z, p, _ ->
        scale = (scale * z).coerceIn(1f, 6f)
        // Scale is updated first, so this check sees the new value. Pan deltas are amplified, so
        // at 2x a 10px drag moves the image 25px.
        offset = if (scale > 1f) offset + p * 2.5f else Offset.Zero
    }
    Box(modifier = Modifier.fillMaxSize().background(Color.Black), contentAlignment = Alignment.Center) {
        // Falls back to the raw imageUrl when there is no view model or when it returns null for
        // this image.
        val url = viewModel?.getPublicMediaUri(imageUrl, false) ?: imageUrl
        // The decode is capped at 2048x2048 with FIT, so large images are downsampled with their
        // aspect ratio kept, and zooming magnifies that bitmap.
        val fsReq = ImageRequest.Builder(LocalContext.current).data(url).size(2048, 2048).scale(Scale.FIT).build()
        val fsPainter = rememberAsyncImagePainter(fsReq)
        // canPan blocks drag-panning at 1x, while pinch-zoom still works at every scale.
        Image(painter = fsPainter, contentDescription = null,
            modifier = Modifier.fillMaxSize().graphicsLayer { scaleX = scale; scaleY = scale; translationX = offset.x; translationY = offset.y }.transformable(state, canPan = { scale > 1f }),
            contentScale = androidx.compose.ui.layout.ContentScale.Fit)
        val fsCtx = LocalContext.current
        var fsMenu by remember { mutableStateOf(false) }
        Row(modifier = Modifier.align(Alignment.TopEnd).padding(4.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
            Box(contentAlignment = Alignment.TopStart) {
                IconButton(onClick = { fsMenu = true }) { Icon(Icons.Default.MoreVert, null, tint = Color.White) }
                DropdownMenu(expanded = fsMenu, onDismissRequest = { fsMenu = false }) {
                    DropdownMenuItem(text = { Text("View Info") }, leadingIcon = { Icon(Icons.Default.Info, null, tint = Color.White) }, onClick = { fsMenu = false; showMediaInfo.value = true })
                    // Download is offered only when no public URI exists, and that lookup reruns
                    // on every recomposition.
                    if (viewModel != null && viewModel.getPublicMediaUri(imageUrl, false) == null) {
                        // A null messageId is passed as an empty string.
                        DropdownMenuItem(text = { Text("Download") }, leadingIcon = { Icon(Icons.Default.Download, null, tint = Color.White) }, onClick = { viewModel.downloadMediaForMessage(message.messageId.orEmpty(), imageUrl); fsMenu = false })
                    }
                    Divider()
                    DropdownMenuItem(text = { Text("Forward", color = Color.White) }, leadingIcon = { Icon(Icons.Default.Forward, null, tint = Color.White) }, onClick = { fsMenu = false; viewModel?.shareMessage(message) })
                    // Only the sender's own messages get Delete, which picks group or direct
                    // deletion from isGroup and does nothing when messageId is null.
                    if (message.senderId == viewModel?.myId) {
                        DropdownMenuItem(text = { Text("Delete", color = Color.Red) }, leadingIcon = { Icon(Icons.Default.DeleteForever, null, tint = Color.Red) }, onClick = { fsMenu = false; message.messageId?.let { id -> if (isGroup) viewModel?.deleteGroupMessage(message.chatId, id) else viewModel?.deleteDirectMessage(id) } })
                    }
                }
            }
            // Fullscreen is cleared in the same click that opens the editor, so the two never show
            // together.
            IconButton(onClick = { showFullscreen.value = false; showImageEditor.value = true }) { Icon(Icons.Default.Edit, null, tint = Color.White) }
            IconButton(onClick = { showFullscreen.value = false }) { Icon(Icons.Default.Close, null, tint = Color.White) }
        }
    }
}

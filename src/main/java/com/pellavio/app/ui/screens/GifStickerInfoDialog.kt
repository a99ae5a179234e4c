/*
 * Shows a dialog about a GIF or sticker: the image, its pixel size, its creator, and its link with
 * a copy button. GifStickerInfoDialog keeps the state per media URL. It starts two independent
 * loads: the creator through GifStickerInfoLoader, and the size by loading the image with Coil. It
 * then renders the dialog content from that state, so each line fills in as its load completes.
 */
package com.pellavio.app.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import coil.compose.AsyncImage
import com.pellavio.app.ui.MainViewModel

/** Body of the GIF/sticker info: the picture, its size, who made it, and its link to copy. */
internal class GifStickerInfoDialogBody(
    private val mediaUrl: String,
    private val mediaType: String,
    private val onDismiss: () -> Unit,
    private val resolution: String,
    private val creatorLoaded: MutableState<Boolean>,
    private val creator: MutableState<String>,
    private val shareUrl: String,
    private val clipboardManager: ClipboardManager,
    private val context: Context,
) {
    /**
     * creatorLoaded and creator are read as states during composition, so the creator line updates
     * when the loader sets them. resolution and shareUrl are plain values, fixed per instance.
     */
    @Composable
    operator fun invoke() {
        Column(Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(if (mediaType == "gif") "GIF-Info" else "Sticker-Info", fontWeight = FontWeight.Bold, fontSize = 18.sp)
            AsyncImage(
                model = mediaUrl, contentDescription = null, contentScale = ContentScale.Fit,
                modifier = Modifier.fillMaxWidth().heightIn(max = 220.dp).clip(RoundedCornerShape(12.dp))
            )
            if (resolution.isNotBlank()) Text("Auflösung: $resolution", fontSize = 14.sp)
            Text(
                "Von: " + when {
                    // Shows "…" until loading finishes, "unbekannt" when it finished with a blank
                    // name, and the name otherwise.
                    !creatorLoaded.value -> "…"
                    creator.value.isBlank() -> "unbekannt"
                    else -> creator.value
                },
                fontSize = 14.sp
            )
            Text(shareUrl, fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant, maxLines = 2)
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                // Copies shareUrl as plain text and confirms with a short toast. The dialog stays
                // open.
                TextButton(onClick = {
                    clipboardManager.setText(AnnotatedString(shareUrl))
                    Toast.makeText(context, "Link kopiert", Toast.LENGTH_SHORT).show()
                }) { Text("Link kopieren") }
                TextButton(onClick = onDismiss) { Text("Schließen") }
            }
        }
    }
}

/** The info dialog of a GIF or sticker; the creator is looked up as [GifStickerInfoLoader] says. */
@Composable
internal fun GifStickerInfoDialog(mediaUrl: String, mediaType: String, viewModel: MainViewModel?, onDismiss: () -> Unit) {
    val context = LocalContext.current
    val clipboardManager = LocalClipboardManager.current
    // All three states are keyed on mediaUrl. Opening the dialog for another item therefore starts
    // again with an empty creator, a not-loaded flag and no size.
    val creator = remember(mediaUrl) { mutableStateOf("") }
    val creatorLoaded = remember(mediaUrl) { mutableStateOf(false) }
    val resolution = remember(mediaUrl) { mutableStateOf("") }
    LaunchedEffect(mediaUrl) { GifStickerInfoLoader(mediaType, viewModel, mediaUrl, creator, creatorLoaded).load() }
    LaunchedEffect(mediaUrl) {
        // Coil's execute suspends until the request completes. On failure there is no drawable, so
        // the resolution stays blank and its line stays hidden.
        val result = coil.Coil.imageLoader(context).execute(coil.request.ImageRequest.Builder(context).data(mediaUrl).build())
        result.drawable?.let { resolution.value = "${it.intrinsicWidth} × ${it.intrinsicHeight}" }
    }
    Dialog(onDismissRequest = onDismiss) {
        // resolution.value is read here, so the content is rebuilt when the size arrives. mediaUrl
        // serves as both the image and the link to share.
        GifStickerInfoDialogContent(mediaUrl, mediaType, onDismiss, resolution.value, creatorLoaded, creator, mediaUrl, clipboardManager, context)()
    }
}

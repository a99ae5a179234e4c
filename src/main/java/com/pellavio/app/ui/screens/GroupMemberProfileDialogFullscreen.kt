/*
 * Shows one image full-screen on a black background with share and close buttons in the top-right
 * corner. The class holds the image URL to draw and a property that reads and writes a
 * MutableState supplied by the caller. The composable clears that state to null from two places: a
 * tap anywhere on the background and the close button. The share button works separately: it runs
 * quickShareMediaFile in a coroutine and reports the outcome with toasts.
 */
package com.pellavio.app.ui.screens

import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import coil.request.ImageRequest
import coil.size.Scale
import kotlinx.coroutines.launch

/** State captured by the full-screen image viewer. */
internal class GroupMemberProfileDialogFullscreen(
    fullscreenImageUrlState: MutableState<String?>,
    val fsImg: String,
) {
    /**
     * Delegates to the MutableState passed into the constructor, so a write here changes the
     * caller's state and recomposes whatever reads it. The image drawn comes from fsImg, not from
     * this property.
     */
    var fullscreenImageUrl: String? by fullscreenImageUrlState
}

/** Full-screen image viewer */
@Composable
internal operator fun GroupMemberProfileDialogFullscreen.invoke() {
    // This scope is cancelled when the viewer leaves composition, so a share still running when
    // the viewer closes is cancelled with it.
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    // The clickable covers the whole black area, so a tap anywhere except on the icon buttons
    // clears the URL. The buttons handle their own clicks.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black)
            .clickable { fullscreenImageUrl = null },
        contentAlignment = Alignment.Center,
    ) {
        // The request caps decoding at 2048 by 2048 with FIT, which keeps the aspect ratio. For
        // example, a 4000×3000 image decodes to about 2048×1536.
        AsyncImage(
            model = ImageRequest.Builder(context).data(fsImg).size(2048, 2048).scale(Scale.FIT).build(),
            contentDescription = null,
            modifier = Modifier.fillMaxWidth(),
            contentScale = ContentScale.Fit,
        )
        // Declared after the image, so the Box draws it on top, pinned to the top-right corner.
        Row(
            modifier = Modifier.align(Alignment.TopEnd).padding(4.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            IconButton(
                onClick = {
                    Toast.makeText(context, "Wird vorbereitet…", Toast.LENGTH_SHORT).show()
                    scope.launch {
                        // A toast appears only when the call returns false. A successful share
                        // shows nothing beyond the earlier preparing toast.
                        val ok = quickShareMediaFile(fsImg, "image", context)
                        if (!ok) Toast.makeText(context, "Teilen fehlgeschlagen", Toast.LENGTH_SHORT).show()
                    }
                },
            ) {
                Icon(Icons.Filled.Share, "Teilen", tint = Color.White)
            }
            // Does the same as tapping the background.
            IconButton(onClick = { fullscreenImageUrl = null }) {
                Icon(Icons.Filled.Close, "Schließen", tint = Color.White)
            }
        }
    }
}

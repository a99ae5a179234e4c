/*
 * Shows one image full screen on a black background, with share and close buttons in the top-right
 * corner. Closing the overlay writes null into the fullscreenImageUrl state the caller passed in.
 */
package com.pellavio.app.ui.screens

import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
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
import androidx.compose.runtime.rememberCoroutineScope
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

@Composable
internal fun GroupInfoFullscreenImage(
    fullscreenImageUrl: MutableState<String?>,
    fsImg: String,
) {
    // The scope is tied to this composable, so a share that is still running is cancelled when the
    // overlay leaves composition.
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    // Tapping anywhere on the backdrop or the image closes the overlay. The icon buttons handle
    // their own clicks.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black)
            .clickable { fullscreenImageUrl.value = null },
        contentAlignment = Alignment.Center,
    ) {
        // The decoded bitmap is capped at 2048×2048 while keeping the aspect ratio, so large
        // originals are downscaled. For example, a 4000×3000 photo decodes at about 2048×1536.
        AsyncImage(
            model = ImageRequest.Builder(context)
                .data(fsImg)
                .size(2048, 2048)
                .scale(Scale.FIT)
                .build(),
            contentDescription = null,
            modifier = Modifier.fillMaxWidth(),
            contentScale = ContentScale.Fit,
        )
        Row(
            modifier = Modifier
                .align(Alignment.TopEnd)
                .padding(4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Gives feedback right away, before the suspending share call starts. Only a false
            // result from quickShareMediaFile adds a failure toast; a success shows nothing more
            // here.
            IconButton(onClick = {
                Toast.makeText(context, "Wird vorbereitet…", Toast.LENGTH_SHORT).show()
                scope.launch {
                    val ok = quickShareMediaFile(fsImg, "image", context)
                    if (!ok) Toast.makeText(context, "Teilen fehlgeschlagen", Toast.LENGTH_SHORT).show()
                }
            }) { Icon(Icons.Default.Share, contentDescription = "Teilen", tint = Color.White) }
            IconButton(onClick = { fullscreenImageUrl.value = null }) {
                Icon(Icons.Default.Close, contentDescription = "Schließen", tint = Color.White)
            }
        }
    }
}

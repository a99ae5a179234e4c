/*
 * Shows one image full screen on a black backdrop and closes it by clearing the shared
 * fullscreenImageUrl state. The caller owns that MutableState and passes the image address as
 * fsImg. Invoking the object from a composable draws the view. Either a tap on the backdrop or the
 * close button sets the state to null, which the owner can read to stop showing this content.
 */
package com.pellavio.app.ui.screens

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp

import coil.compose.rememberAsyncImagePainter
import coil.request.ImageRequest
import coil.size.Scale

class PinnedItemsImageContent(
    private val fullscreenImageUrl: MutableState<String?>,
    private val fsImg: String
) {

    @Composable
    operator fun invoke() {
            HdrWindowEffect(false)
            val context = LocalContext.current
            // Tapping anywhere on the backdrop closes the fullscreen image
            Box(
                modifier = Modifier.fillMaxSize().background(Color.Black).clickable { fullscreenImageUrl.value = null },
                contentAlignment = Alignment.Center
            ) {
                // The request caps decoding at 2048 by 2048 with FIT scaling, so a large source is
                // downsampled to fit inside that box while keeping its aspect ratio; for example,
                // a 4096x3072 photo decodes at 2048x1536.
                val fsPainter = rememberAsyncImagePainter(
                    ImageRequest.Builder(context)
                        .data(fsImg)
                        .size(2048, 2048)
                        .scale(Scale.FIT)
                        .build()
                )
                // ContentScale.Fit then scales the bitmap to the screen without cropping, so any
                // leftover area shows the black backdrop.
                Image(
                    painter = fsPainter,
                    contentDescription = null,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Fit
                )
                // Declared after the Image so it is drawn above it in the top-right corner; it
                // clears the same state as a tap on the backdrop.
                IconButton(
                    onClick = { fullscreenImageUrl.value = null },
                    modifier = Modifier.align(Alignment.TopEnd).padding(8.dp)
                ) {
                    Icon(Icons.Default.Close, null, tint = Color.White)
                }
            }
        }
    }

/*
 * Renders one thumbnail per picked image URI in a lazy list, loading each image asynchronously
 * with Coil.
 */
package com.pellavio.app.ui.screens

import android.net.Uri

import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp

import coil.compose.AsyncImage

/**
 * Item content for the thumbnails of the images picked for a GIF.
 */
internal class UriThumbnailContent(
    private val items: List<Uri>,
) {
    @Composable
    fun LazyItemScope.Item(index: Int) {
        val uri = items[index]
        // Crop scaling fills the 120 dp square without distortion, cutting off the overflowing
        // part of a non-square image before the 8 dp rounded clip applies.
        AsyncImage(
            model = uri,
            contentDescription = null,
            modifier = Modifier.size(120.dp).clip(RoundedCornerShape(8.dp)),
            contentScale = ContentScale.Crop,
        )
    }
}

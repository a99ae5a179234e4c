/*
 * Shows the image at the given pager page, cropped to fill the page. When tapped, it writes that
 * page's URL into a shared mutable state that the caller owns.
 */
package com.pellavio.app.ui.screens

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.pager.PagerScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import coil.compose.AsyncImage

// One gallery page; tapping the image shows it in fullscreen.
@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun PagerScope.GalleryPageContent(
    galleryImages: List<String>,
    fullscreenImageUrl: MutableState<String?>,
    page: Int
) {
    // The page must be a valid index into galleryImages, or get throws before anything is drawn.
    val imageUrl: String = galleryImages.get(page);
    // Crop scaling fills the whole page and may cut off the image's edges, and a null content
    // description gives accessibility no label.
    AsyncImage(
        model = imageUrl,
        contentDescription = null,
        modifier = Modifier
            .fillMaxSize()
            .clickable( onClick = {
                fullscreenImageUrl.value = imageUrl
            } ),
        contentScale = ContentScale.Crop
    )
}

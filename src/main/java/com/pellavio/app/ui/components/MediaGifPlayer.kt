package com.pellavio.app.ui.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.pellavio.app.ui.MainViewModel

/**
 * A GIF or sticker of a media list. [style] "sticker" shows it free-standing and whole; any other
 * style ("gif") as a rounded picture that fills its square. A tap calls [onClick].
 */
@Composable
fun MediaGifPlayer(url: String, viewModel: MainViewModel, style: String, onClick: () -> Unit) {
    val sticker = style == "sticker"
    AsyncImage(
        model = viewModel.toAbsoluteUrl(url),
        contentDescription = style,
        modifier = Modifier.padding(horizontal = 12.dp, vertical = 4.dp).size(if (sticker) 120.dp else 180.dp)
            .then(if (sticker) Modifier else Modifier.clip(RoundedCornerShape(10.dp))).clickable(onClick = onClick),
        contentScale = if (sticker) ContentScale.Fit else ContentScale.Crop,
    )
}

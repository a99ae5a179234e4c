/*
 * Draws one 80 dp thumbnail in a lazy list, loading the photo from its Uri with Coil and
 * overlaying a small remove button in the top-end corner. The photo is read from items by index,
 * but removal edits paidPhotoUris, a snapshot state list, so composables reading that list
 * recompose.
 */
package com.pellavio.app.ui.screens

import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage

/**
 * Thumbnail of one paid photo, with a button in its top-end corner that removes the photo
 * from [paidPhotoUris].
 */
@Composable
fun LazyItemScope.PaidPhotoItem(
    items: List<Uri>,
    paidPhotoUris: SnapshotStateList<Uri>,
    index: Int,
    removeIcon: @Composable () -> Unit,
) {
    // An index outside items throws; the captured Uri is what the click later removes.
    val photoUri = items[index]
    Box(
        modifier = Modifier
            .size(80.dp)
            .clip(RoundedCornerShape(8.dp)),
    ) {
        // Crop fills the square and keeps the aspect ratio by cutting off edges.
        AsyncImage(
            model = photoUri,
            contentDescription = null,
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Crop,
        )
        // remove drops only the first entry equal to this Uri, so duplicates go one per tap; the
        // 12 dp corner radius on a 24 dp button gives a circle.
        IconButton(
            onClick = { paidPhotoUris.remove(photoUri) },
            modifier = Modifier
                .align(Alignment.TopEnd)
                .size(24.dp)
                .background(
                    color = Color.Black.copy(alpha = 0.55f),
                    shape = RoundedCornerShape(12.dp),
                ),
            content = removeIcon,
        )
    }
}

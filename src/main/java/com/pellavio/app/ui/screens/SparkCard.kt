/*
 * Draws one row of a creator's spark list: a thumbnail on the left, the title and a likes line in
 * the middle, and edit and delete buttons on the right. Each field of the response falls back to
 * something simpler when it is missing or blank. The two callbacks are passed straight to the
 * buttons, so the caller decides what editing and deleting do.
 */
package com.pellavio.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Collections
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.PlayCircle
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.pellavio.app.data.network.CreatorContentResponse

/** One own spark in a list: upright preview, title and likes, with edit and delete buttons. */
@Composable
internal fun SparkCard(spark: CreatorContentResponse, onEdit: () -> Unit, onDelete: () -> Unit) {
    // Horizontal padding insets the card from the screen edges, and the small vertical padding
    // separates stacked cards in a list.
    Card(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp)) {
        Row(Modifier.padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
            // The fixed 48×85 dp box keeps every thumbnail the same size whether an image, an icon
            // or nothing loads.
            Box(
                Modifier.width(48.dp).height(85.dp).clip(RoundedCornerShape(6.dp)).background(MaterialTheme.colorScheme.surfaceVariant),
                contentAlignment = Alignment.Center,
            ) {
                // The fallback to the first spark image happens only when previewImageUrl is null.
                // For example, with previewImageUrl = null and sparkImageUrls = ["a", "b"], "a" is
                // shown. An empty previewImageUrl does not fall back to the spark images; it ends
                // in the icon branch below.
                val preview = spark.previewImageUrl ?: spark.sparkImageUrls?.firstOrNull()
                if (!preview.isNullOrBlank()) {
                    // Crop fills the whole box, so images with another aspect ratio are cut rather
                    // than letterboxed.
                    AsyncImage(model = preview, contentDescription = null, modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
                } else {
                    // Without a usable preview, an image spark gets a gallery icon and every other
                    // mediaType gets a play icon.
                    Icon(
                        if (spark.mediaType == "image_spark") Icons.Default.Collections else Icons.Default.PlayCircle,
                        contentDescription = null,
                    )
                }
            }
            Spacer(Modifier.width(12.dp))
            // weight(1f) gives the text column all the width left over, which keeps the two
            // buttons pinned to the end of the row.
            Column(Modifier.weight(1f)) {
                // The title is used first, then the description, then the literal "Spark". For
                // example, title " " with description "Nice" shows "Nice".
                Text(
                    spark.title?.takeIf { it.isNotBlank() } ?: spark.description?.takeIf { it.isNotBlank() } ?: "Spark",
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
                // A blank or null category is dropped, so likesCount 12 gives "♥ 12", while
                // category "Art" gives "Art · ♥ 12".
                Text(
                    listOfNotNull(spark.category?.takeIf { it.isNotBlank() }, "♥ ${spark.likesCount}").joinToString(" · "),
                    fontSize = 12.sp,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            IconButton(onClick = onEdit) { Icon(Icons.Default.Edit, contentDescription = "Bearbeiten") }
            // Tinting the icon with the error colour sets the destructive action apart from edit.
            IconButton(onClick = onDelete) {
                Icon(Icons.Default.Delete, contentDescription = "Löschen", tint = MaterialTheme.colorScheme.error)
            }
        }
    }
}

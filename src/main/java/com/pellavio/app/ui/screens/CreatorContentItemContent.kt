/*
 * Draws one row of a lazy list for a creator content entry, chosen by index from the list held by
 * the instance. Calling the instance looks up the entry and builds a remembered click handler from
 * the navigation and dismiss callbacks. It then lays out an optional preview image, a title, an
 * optional description and an optional cost line. Callers must pass an index within the list's
 * bounds.
 */
package com.pellavio.app.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MonetizationOn
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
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

/**
 * Holds the list and the two callbacks so each lazy item can be drawn by calling the instance with
 * an index. The class keeps no mutable state of its own.
 */
internal class CreatorContentItemContent(
    private val items: List<CreatorContentResponse>,
    private val onNavigateToContent: (CreatorContentResponse) -> Unit,
    private val onDismiss: () -> Unit,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // Throws IndexOutOfBoundsException when index is outside 0 until items.size, so the lazy
        // list's item count must match this list.
        val content = items[index]
        val onClick =
            remember(onNavigateToContent, content, onDismiss) {
                CreatorContentClick(
                    onNavigateToContent = onNavigateToContent,
                    content = content,
                    onDismiss = onDismiss,
                )
            }
        // Padding is applied after clickable, so the whole padded area, ripple included, responds
        // to taps.
        Row(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .clickable(
                        onClick = onClick,
                    ).padding(horizontal = 16.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            val previewUrl = content.previewImageUrl
            // A null, empty or whitespace-only URL skips both the image and its spacer, so the
            // text column starts at the row's left padding.
            if (!previewUrl.isNullOrBlank()) {
                // Relative preview paths are resolved against the server host.
                val fullUrl =
                    if (previewUrl.startsWith("http")) {
                        // Any value starting with "http", which covers both http and https, is
                        // handed to Coil unchanged.
                        previewUrl
                    } else {
                        "https://app.example$previewUrl"
                    }
                // No content description is given for the image. Crop fills the 56dp square by
                // cutting off the excess edges.
                AsyncImage(
                    model = fullUrl,
                    contentDescription = null,
                    modifier =
                        Modifier
                            .size(56.dp)
                            .clip(RoundedCornerShape(8.dp)),
                    contentScale = ContentScale.Crop,
                )
                Spacer(modifier = Modifier.width(12.dp))
            }
            // weight(1f) gives the text column all width left after the image, so long titles
            // ellipsize instead of widening the row.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = content.title ?: "Beitrag",
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Medium,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                val description = content.description
                if (!description.isNullOrBlank()) {
                    Text(
                        text = description,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        fontSize = 12.sp,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
                // A zero or negative cost hides the price line; for example, styxCost 5 shows the
                // icon followed by "5 Styx".
                if (content.styxCost > 0) {
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(3.dp),
                    ) {
                        // Accessibility services read this description next to the cost text.
                        Icon(
                            imageVector = Icons.Default.MonetizationOn,
                            contentDescription = "Styx",
                            modifier = Modifier.size(11.dp),
                            tint = MaterialTheme.colorScheme.primary,
                        )
                        Text(
                            text = "${content.styxCost} Styx",
                            color = MaterialTheme.colorScheme.primary,
                            fontSize = 11.sp,
                        )
                    }
                }
            }
        }
    }
}

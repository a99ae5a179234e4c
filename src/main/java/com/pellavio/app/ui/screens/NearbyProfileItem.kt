/*
 * Draws one row for a hidden nearby profile, chosen by index from the shared items list. The row
 * shows a rounded thumbnail or a placeholder icon, the name with age, the distance, and a restore
 * icon button. The button's click goes through HiddenProfileRestoreClick. With 5 or more coins,
 * that click stores the profile's userId in the shared pendingRestoreUserId state. With fewer
 * coins, it passes the userId straight to onRestore.
 */
package com.pellavio.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Restore
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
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
import com.pellavio.app.data.network.NearbyProfileResponse

/**
 * Row for one hidden nearby profile: picture, name with age, distance and a restore button.
 */
class NearbyProfileItem(
    private val items: List<*>,
    private val currentStyxCoins: Int,
    private val onRestore: (String) -> Unit,
    private val pendingRestoreUserId: MutableState<String?>
) {
    /**
     * Must run inside composition. The LazyItemScope argument is not read. The index must lie
     * within items, or the lookup throws.
     */
    @Composable
    operator fun invoke(item: LazyItemScope, index: Int) {
        // The cast throws ClassCastException if the element at this index is not a
        // NearbyProfileResponse.
        val profile = items[index] as NearbyProfileResponse
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Box(
                modifier = Modifier.size(50.dp).clip(RoundedCornerShape(10.dp))
                    .background(MaterialTheme.colorScheme.surfaceVariant),
                contentAlignment = Alignment.Center,
            ) {
                val nearbyImageUrl = profile.nearbyImageUrl
                // A null URL, an empty one, or one of only whitespace gets the person placeholder
                // instead of an image load.
                if (nearbyImageUrl == null || nearbyImageUrl.isBlank()) {
                    Icon(Icons.Filled.Person, null, tint = MaterialTheme.colorScheme.onSurfaceVariant)
                } else {
                    // A value starting with "http" (which also covers "https") is used as given.
                    // Any other value is treated as a relative path and prefixed with a fixed
                    // base, so "/img/a.jpg" becomes base plus "/img/a.jpg".
                    AsyncImage(
                        model = if (nearbyImageUrl.startsWith("http")) nearbyImageUrl
                        else "https://app.example" + nearbyImageUrl,
                        contentDescription = null,
                        modifier = Modifier.fillMaxSize().clip(RoundedCornerShape(10.dp)),
                        contentScale = ContentScale.Crop,
                    )
                }
            }
            Spacer(Modifier.width(12.dp))
            // The weight makes this column take all width left over after the thumbnail and the
            // button. This keeps the button at the end of the row.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    "${profile.username}, ${profile.age}",
                    fontSize = 15.sp,
                    fontWeight = FontWeight.SemiBold,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
                // A null distanceKm shows as "?" before the unit text.
                Text(
                    "${profile.distanceKm ?: "?"} km entfernt",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 12.sp,
                )
            }
            // The click handler is rebuilt only when the coin count, the profile or onRestore
            // changes. For example, with 7 coins a click marks the row as pending. With 4 coins, a
            // click calls onRestore at once.
            val onClick = remember(currentStyxCoins, profile, onRestore) {
                HiddenProfileRestoreClick(currentStyxCoins, profile, onRestore, pendingRestoreUserId)
            }
            IconButton(onClick = onClick) {
                Icon(Icons.Default.Restore, contentDescription = null)
            }
        }
    }
}

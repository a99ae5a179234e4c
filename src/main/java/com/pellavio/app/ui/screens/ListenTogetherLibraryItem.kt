/*
 * Draws one row of a lazy list of user music entries, with a heart icon, the title and artist, and
 * a play icon. Tapping anywhere on the row passes that entry to the onStart callback given at
 * construction. Each call needs an index that is valid for items.
 */
package com.pellavio.app.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.PlayCircle
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.pellavio.app.data.network.UserMusicResponse

internal class ListenTogetherLibraryItem(
    private val items: List<UserMusicResponse>,
    private val favorites: List<UserMusicResponse>,
    private val onStart: (UserMusicResponse) -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // An index outside items throws IndexOutOfBoundsException.
        val music = items[index]
        // Keeps the click lambda across recompositions. A change in music, favorites or onStart
        // builds a new lambda bound to the current entry.
        val playItem = remember(music, favorites, onStart) {
            { onStart(music) }
        }
        // Because clickable comes before padding, taps on the padded area also trigger playItem.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(onClick = playItem)
                .padding(horizontal = 8.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Decorative icon with no content description, so screen readers skip it.
            Icon(
                imageVector = Icons.Default.Favorite,
                contentDescription = null,
                tint = MaterialTheme.colorScheme.error,
                modifier = Modifier.size(20.dp)
            )
            Spacer(Modifier.width(10.dp))
            // weight(1f) gives the text column the width left between the two icons.
            Column(modifier = Modifier.weight(1f)) {
                // ifBlank maps an empty or whitespace-only title to null, so both null and blank
                // titles (for example " ") show the fallback text.
                Text(music.musicTitle?.ifBlank { null } ?: "Unbekannt", style = MaterialTheme.typography.bodyMedium)
                Text(
                    music.artist?.ifBlank { null } ?: "Unbekannt",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
            // This icon has no click handler of its own, so a tap on it is handled by the row.
            Icon(
                imageVector = Icons.Default.PlayCircle,
                contentDescription = "Für alle abspielen",
                tint = MaterialTheme.colorScheme.primary
            )
        }
    }
}

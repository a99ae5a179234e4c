/*
 * Draws one lazy-list item with the game statistics section followed by an inset divider, taking
 * its data from a state that must already hold stats.
 */
package com.pellavio.app.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.pellavio.app.data.network.GameProfileStats

@Composable
internal fun LazyItemScope.NearbyGameStatsItemContent(
    gameStats: State<GameProfileStats?>
) {
    // The state is read during composition, so a new value recomposes this item, and a null value
    // throws here.
    val stats = gameStats.value!!;
    NearbyGameStatsSection( stats = stats )
    HorizontalDivider( modifier = Modifier.padding( horizontal = 16.dp ) );
}

/*
 * Shows a creator's spark profile as either a centered loading spinner or a three-column grid. The
 * grid's first row is a full-width header, followed by an empty-state message or one cell per
 * spark. The state holders given to the constructor are passed unchanged to the child composables.
 */
package com.pellavio.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.pellavio.app.data.network.CreatorContentResponse
import com.pellavio.app.data.network.PublicCreatorProfileResponse
import com.pellavio.app.ui.MainViewModel

/**
 * Content for a (PaddingValues) slot; the slot's lambda calls invoke with its padding.
 */
class SparksProfileScreenContent(
    private val isLoading: Boolean,
    private val displayImageUrl: String?,
    private val displayName: String,
    private val isOwnProfile: Boolean,
    private val displayedSparks: List<CreatorContentResponse>,
    private val viewModel: MainViewModel,
    private val onNavigateToSpark: (String) -> Unit,
    private val profile: MutableState<PublicCreatorProfileResponse?>,
    private val selectedTab: MutableIntState,
    private val showShareDialogSpark: MutableState<CreatorContentResponse?>,
    private val showDeleteDialogSpark: MutableState<CreatorContentResponse?>
) {
    /**
     * The slot padding is applied in both branches, so the spinner and the grid both sit inside
     * the slot's insets.
     */
    @Composable
    operator fun invoke(padding: PaddingValues) {
        // While loading, neither the header nor the grid is built; the header appears only once
        // isLoading is false.
        if (isLoading) {
            Box(Modifier.fillMaxSize().padding(padding), Alignment.Center) {
                CircularProgressIndicator()
            }
        } else {
            // The full-width rows below use GridItemSpan(3), which must match the Fixed(3) column
            // count to take a whole row.
            LazyVerticalGrid(columns = GridCells.Fixed(3), modifier = Modifier.fillMaxSize().padding(padding), verticalArrangement = Arrangement.spacedBy(1.dp), horizontalArrangement = Arrangement.spacedBy(1.dp)) {
                // Spanning all three columns puts the header alone on the first row, above every
                // spark.
                item(span = { GridItemSpan(3) }) {
                    SparksProfileHeader(displayName, isOwnProfile, displayImageUrl, profile, selectedTab)
                }
                
                // An empty list yields one full-width message row instead of zero cells.
                if (displayedSparks.isEmpty()) {
                    item(span = { GridItemSpan(3) }) {
                        EmptySparksMessage(selectedTab)
                    }
                } else {
                    // Sparks fill rows left to right, three per row, in list order; each cell also
                    // receives the whole displayedSparks list.
                    items(displayedSparks) { spark ->
                        SparkGridItem(spark, isOwnProfile, viewModel, displayedSparks, onNavigateToSpark, selectedTab, showShareDialogSpark, showDeleteDialogSpark)
                    }
                }
            }
        }
    }
}

/*
 * Wraps SparkFilterStrip in an animated visibility block and binds its selection to shared state.
 * A tap writes the chosen SparkFilterId back into selectedFilter, which recomposes the strip with
 * the new selection.
 */
package com.pellavio.app.ui.screens

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.pellavio.app.data.local.SparkFilterId

/** Filter strip content wrapper. */
@Composable
internal fun AnimatedVisibilityScope.SparkFilterStripContent(
    selectedFilter: MutableState<SparkFilterId>,
) {
    // Fills the width, with 12 dp of bottom padding below the strip.
    SparkFilterStrip(
        selected = selectedFilter.value,
        onSelect = { selectedFilter.value = it },
        modifier = Modifier.fillMaxWidth().padding(bottom = 12.dp),
    )
}

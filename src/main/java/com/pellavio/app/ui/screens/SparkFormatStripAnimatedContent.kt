/*
 * Renders the frame format strip full-width with bottom spacing and binds it to a caller-owned
 * ratio state. Reading that state during composition recomposes the strip when the ratio changes,
 * and a selection writes straight back to it.
 */
package com.pellavio.app.ui.screens

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Animated content showing the frame format strip bound to the selected frame ratio
internal class SparkFormatStripAnimatedContent(
    private val selectedFrameRatio: MutableState<SparkFrameRatio>
) {
    @Composable
    operator fun invoke(scope: AnimatedVisibilityScope) {
        // Remembered without keys, so the strip gets the same callback on every recomposition.
        val onSelect: (SparkFrameRatio) -> Unit = remember {
            { it: SparkFrameRatio -> selectedFrameRatio.value = it }
        }
        SparkFormatStrip(
            selectedFrameRatio.value,
            onSelect,
            Modifier.fillMaxWidth().padding(bottom = 12.dp)
        )
    }
}

/*
 * Shows the spark details inside an animated-visibility scope. Invoke reads the surrounding
 * density and provides a copy that keeps pixel density but scales fontScale. SparkDetailsContent
 * therefore gets sp-based text resized while dp-based layout stays the same. The callbacks and the
 * audio flag pass through unchanged.
 */
package com.pellavio.app.ui.screens

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Density

import com.pellavio.app.data.network.CreatorContentResponse

/**
 * Animated Spark overlay content, rendered with the font scale
 * multiplied by [fontSizeMultiplier].
 */
class SparkAnimatedContent(
    private val fontSizeMultiplier: Float,
    private val onNavigateToSparksProfile: (String) -> Unit,
    private val spark: CreatorContentResponse,
    private val onNavigateToSparkEditor: (String) -> Unit,
    private val isVideoWithOriginalAudio: Boolean
) {
    @Composable
    fun AnimatedVisibilityScope.invoke() {
        val density = LocalDensity.current
        // Example: a system fontScale of 1.2 with a multiplier of 1.5 gives 1.8. A multiplier of 1
        // leaves text as it is.
        CompositionLocalProvider(
            LocalDensity provides Density(
                density = density.density,
                fontScale = density.fontScale * fontSizeMultiplier
            )
        ) {
            SparkDetailsContent(
                onNavigateToSparksProfile = onNavigateToSparksProfile,
                spark = spark,
                onNavigateToSparkEditor = onNavigateToSparkEditor,
                isVideoWithOriginalAudio = isVideoWithOriginalAudio
            )
        }
    }
}

package com.pellavio.app.ui.screens

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState

/**
 * Export overlay content; shows image upload progress for multi-image sparks,
 * otherwise the processing progress.
 */
internal class SparkExportOverlayContent(
    private val isMultiImage: Boolean,
    private val imageUploadProgress: MutableFloatState,
    private val processingProgress: MutableFloatState
) {
    /**
     * Reads the progress for the path the Generate button started: upload progress for multi-image
     * sparks, processing progress otherwise.
     */
    @Composable
    fun AnimatedVisibilityScope.Content() {
        SparkExportOverlay(
            progress = if (isMultiImage) imageUploadProgress.floatValue else processingProgress.floatValue
        )
    }
}

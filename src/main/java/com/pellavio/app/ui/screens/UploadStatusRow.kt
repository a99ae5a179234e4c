/*
 * Shows a one-line upload status strip: a small spinner beside a status text chosen from the view
 * model's upload status. The state's value is read during composition, so the row recomposes
 * whenever the status changes. The AnimatedVisibilityScope receiver means the row can only be
 * called from inside an animated visibility block.
 */
package com.pellavio.app.ui.screens

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.pellavio.app.ui.MainViewModel

@Composable
internal fun AnimatedVisibilityScope.UploadStatusRow(mediaUploadStatus: State<MainViewModel.MediaUploadStatus>) {
    val status = mediaUploadStatus.value
    // Only three status subtypes produce text, and any other status gives an empty string while
    // the spinner still shows. For example, Uploading with progress 42 gives "Wird hochgeladen…
    // 42%".
    val s = when {
        status is MainViewModel.MediaUploadStatus.Uploading -> "Wird hochgeladen… ${status.progress}%"
        status is MainViewModel.MediaUploadStatus.GeneratingPreview -> "Vorschau wird generiert…"
        status is MainViewModel.MediaUploadStatus.Processing -> "Wird verarbeitet…"
        else -> ""
    }
    Row(
        Modifier.fillMaxWidth().background(MaterialTheme.colorScheme.surfaceVariant)
            .padding(horizontal = 16.dp, vertical = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // No progress value is passed, so the indicator spins indefinitely even while a percentage
        // is shown in the text.
        CircularProgressIndicator(
            modifier = Modifier.size(14.dp),
            color = MaterialTheme.colorScheme.primary,
            strokeWidth = 2.dp
        )
        Text(s, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
    }
}

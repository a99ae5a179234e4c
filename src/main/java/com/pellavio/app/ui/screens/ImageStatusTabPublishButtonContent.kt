/*
 * Draws the inner content of the publish button, switching between a busy indicator and an upload
 * label based on the loading state. While loading, only a small spinner in the onPrimary colour
 * appears; otherwise an upload icon, a gap and bold text sit side by side in the row.
 */
package com.pellavio.app.ui.screens

import android.net.Uri
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Upload
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.pellavio.app.R

@Composable
internal fun RowScope.ImageStatusTabPublishButtonContent(selectedImages: SnapshotStateList<Uri>, isLoadingState: State<Boolean>) {
    // Reading through the delegate subscribes this composable to the state, so it recomposes when
    // loading changes.
    val isLoading by isLoadingState
    if (isLoading) {
        CircularProgressIndicator(
            modifier = Modifier.size(20.dp),
            color = MaterialTheme.colorScheme.onPrimary
        )
    } else {
        Icon(Icons.Default.Upload, contentDescription = null)
        Spacer(Modifier.width(8.dp))
        Text(
            text = if (selectedImages.size > 1) stringResource(R.string.status_creation_publish_multiple, selectedImages.size) else stringResource(R.string.status_creation_publish),
            fontWeight = FontWeight.Bold
        )
    }
}

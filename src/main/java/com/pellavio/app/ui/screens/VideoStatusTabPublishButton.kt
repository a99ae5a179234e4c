/*
 * Draws the contents of the publish button inside a row. While loading or transcoding it shows a
 * small spinner and a status text. Otherwise it shows an upload icon and the bold publish label.
 */
package com.pellavio.app.ui.screens

import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.filled.Upload
import androidx.compose.ui.unit.dp

@androidx.compose.runtime.Composable
fun androidx.compose.foundation.layout.RowScope.VideoStatusTabPublishButton(
    isLoading: androidx.compose.runtime.State<Boolean>,
    isTranscoding: androidx.compose.runtime.MutableState<Boolean>
) {
    if (isLoading.value || isTranscoding.value) {
        androidx.compose.material3.CircularProgressIndicator(
            modifier = androidx.compose.ui.Modifier.size(20.dp),
            color = androidx.compose.material3.MaterialTheme.colorScheme.onPrimary
        )
        // The 8 dp spacers keep the same gap between the indicator or icon and the text in both
        // states.
        androidx.compose.foundation.layout.Spacer(modifier = androidx.compose.ui.Modifier.width(8.dp))
        // If both flags are true, the transcoding text is shown instead of the upload text.
        androidx.compose.material3.Text(
            text = if (isTranscoding.value) "Konvertiere..." else "Hochladen..."
        )
    } else {
        // No content description is set, since the label next to the icon names the action.
        androidx.compose.material3.Icon(
            imageVector = androidx.compose.material.icons.Icons.Default.Upload,
            contentDescription = null
        )
        androidx.compose.foundation.layout.Spacer(modifier = androidx.compose.ui.Modifier.width(8.dp))
        androidx.compose.material3.Text(
            text = androidx.compose.ui.res.stringResource(com.pellavio.app.R.string.status_creation_publish),
            fontWeight = androidx.compose.ui.text.font.FontWeight.Bold
        )
    }
}

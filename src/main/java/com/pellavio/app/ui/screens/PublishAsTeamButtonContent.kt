/*
 * Renders the inner content of a team-publish button placed in a Row. While either flag is set, it
 * shows a small spinner and a status label. Otherwise it shows an upload icon and the team publish
 * label from string resources.
 */
package com.pellavio.app.ui.screens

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
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pellavio.app.R

/**
 * Both flags are read as Compose state inside invoke, so a change made by the owner recomposes
 * this content. The class only reads isTranscoding, even though its type allows writes.
 */
internal class PublishAsTeamButtonContent(
    private val isLoading: State<Boolean>,
    private val isTranscoding: MutableState<Boolean>
) {
    @Composable
    operator fun RowScope.invoke() {
        // Either flag alone switches to the busy layout. The spinner uses onSecondary, the
        // scheme's content colour for secondary surfaces.
        if (isLoading.value || isTranscoding.value) {
            CircularProgressIndicator(
                modifier = Modifier.size(20.dp), 
                color = MaterialTheme.colorScheme.onSecondary
            )
            Spacer(Modifier.width(8.dp))
            // Transcoding is checked first, so when both flags are true the converting text wins
            // over the uploading text.
            Text(text = if (isTranscoding.value) "Konvertiere..." else "Hochladen...")
        } else {
            // A null content description leaves the icon unannounced, so accessibility relies on
            // the label beside it.
            Icon(Icons.Default.Upload, null)
            Spacer(Modifier.width(4.dp))
            // At 11sp with two lines allowed, a long localized label wraps rather than being cut
            // after one line.
            Text(
                text = stringResource(id = R.string.status_creation_publish_as_team),
                fontSize = 11.sp,
                fontWeight = FontWeight.Bold,
                maxLines = 2
            )
        }
    }
}

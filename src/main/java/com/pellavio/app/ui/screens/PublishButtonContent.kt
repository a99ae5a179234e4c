/*
 * Draws the inside of the normal publish button within a Row. It shows a spinner with a progress
 * label while loading or transcoding, and an upload icon with the publish string otherwise. The
 * owner drives the switch only through the two state flags.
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
 * Holding State objects rather than plain Booleans lets invoke read the current values during
 * composition and recompose when they change.
 */
internal class PublishButtonContent(
    private val isLoading: State<Boolean>,
    private val isTranscoding: MutableState<Boolean>
) {
    @Composable
    operator fun RowScope.invoke() {
        // The spinner is tinted onPrimary, the content colour for primary-coloured surfaces, and
        // stays at 20dp so the button height does not jump.
        if (isLoading.value || isTranscoding.value) {
            CircularProgressIndicator(
                modifier = Modifier.size(20.dp), 
                color = MaterialTheme.colorScheme.onPrimary
            )
            Spacer(Modifier.width(8.dp))
            // If loading and transcoding overlap, the transcoding label is shown because that
            // condition is tested first.
            Text(text = if (isTranscoding.value) "Konvertiere..." else "Hochladen...")
        } else {
            // The icon has no description and depends on the text that follows for meaning.
            Icon(Icons.Default.Upload, null)
            Spacer(Modifier.width(4.dp))
            // The smaller bold font with maxLines 2 lets a longer translation fit on two lines.
            Text(
                text = stringResource(id = R.string.status_creation_publish),
                fontSize = 11.sp,
                fontWeight = FontWeight.Bold,
                maxLines = 2
            )
        }
    }
}

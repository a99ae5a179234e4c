/*
 * Draws a 20 dp send icon whose tint shows whether there is something to send and no send is in
 * progress, read from shared text, image and sending state.
 */
package com.pellavio.app.ui.screens

import android.net.Uri
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.pellavio.app.R

internal class SparkCommentsSendIcon(
    private val commentText: MutableState<String>,
    private val selectedImageUri: MutableState<Uri?>,
    private val isSending: MutableState<Boolean>
) {
    @Composable
    operator fun invoke() {
        // The tint is muted when the text is blank and no image is picked, or while isSending is
        // true. For example, whitespace-only text with an image selected, while not sending, gets
        // primary.
        Icon(
            Icons.AutoMirrored.Filled.Send,
            stringResource(R.string.sparks_feed_send),
            tint = if ((commentText.value.isBlank() && selectedImageUri.value == null) || isSending.value) MaterialTheme.colorScheme.onSurfaceVariant else MaterialTheme.colorScheme.primary,
            modifier = Modifier.size(20.dp)
        )
    }
}

/*
 * Draws the inside of a delete button: a small spinner while a delete is running, and the
 * localized delete label otherwise.
 */
package com.pellavio.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.pellavio.app.R

class CreatorsDashboardDeleteButtonContent(
    private val isDeletingContent: MutableState<Boolean>
) {
    @Composable
    operator fun invoke(button: RowScope) {
        // Reading the flag during composition makes the label and spinner swap whenever
        // `isDeletingContent` changes.
        if (isDeletingContent.value) {
            // The spinner is 18 dp with a 2 dp stroke, in the theme's `onError` colour.
            CircularProgressIndicator(
                modifier = Modifier.size(18.dp),
                color = MaterialTheme.colorScheme.onError,
                strokeWidth = 2.dp,
            )
        } else {
            Text(stringResource(R.string.creator_dash_delete_button))
        }
    }
}

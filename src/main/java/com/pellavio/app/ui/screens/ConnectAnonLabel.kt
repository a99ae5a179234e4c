/*
 * Fills a button with either a progress indicator or the contact_add_connect_anon text, depending
 * on a loading flag held by the caller.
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

// Button content in AddContactDialog(): spinner while loading, otherwise the label.
class ConnectAnonLabel(private val isLoading: MutableState<Boolean>) {
    @Composable
    operator fun invoke(
        scope: RowScope
    ) {
        // Reading the state here ties this branch to the flag, so setting it to false brings the
        // text back on the next recomposition.
        if (isLoading.value) {
            // Same 20 dp size and onPrimary color as the other button spinners in this dialog, so
            // loading buttons look alike.
            CircularProgressIndicator(
                modifier = Modifier.size(20.dp),
                color = MaterialTheme.colorScheme.onPrimary
            )
        } else {
            Text(
                stringResource(R.string.contact_add_connect_anon)
            )
        }
    }
}

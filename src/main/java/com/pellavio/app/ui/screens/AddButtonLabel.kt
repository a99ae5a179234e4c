/*
 * Shows a progress indicator or the contact_add_button label inside a button, chosen by a loading
 * flag that the caller owns and sets.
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
class AddButtonLabel(private val isLoading: MutableState<Boolean>) {
    @Composable
    operator fun invoke(
        scope: RowScope
    ) {
        // The flag is read during composition, so any write to it from outside recomposes this
        // content and swaps what it shows.
        if (isLoading.value) {
            // 20 dp keeps the indicator inside the button, and onPrimary keeps it visible on a
            // primary fill.
            CircularProgressIndicator(
                modifier = Modifier.size(20.dp),
                color = MaterialTheme.colorScheme.onPrimary
            )
        } else {
            Text(
                stringResource(R.string.contact_add_button)
            )
        }
    }
}

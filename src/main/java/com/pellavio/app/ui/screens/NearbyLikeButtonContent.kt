/*
 * Swaps a button's content between a progress indicator and the contact_add_nearby_like text,
 * based on a loading flag that the caller updates.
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
class NearbyLikeButtonContent(
    private val isLoading: MutableState<Boolean>
) {
    @Composable
    operator fun invoke(
        scope: RowScope
    ) {
        // The value is read during composition, so each change to the flag recomposes this check
        // and picks the other branch.
        if (isLoading.value) {
            CircularProgressIndicator(
                modifier = Modifier.size(20.dp),
                color = MaterialTheme.colorScheme.onPrimary
            )
        } else {
            // The string resource is looked up on every composition and follows the current
            // locale.
            Text(
                stringResource(R.string.contact_add_nearby_like)
            )
        }
    }
}

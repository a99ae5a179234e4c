/*
 * Draws a back-arrow icon button that passes taps straight to the caller's onNavigateBack
 * callback.
 */
package com.pellavio.app.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.pellavio.app.R

@Composable
internal fun NavigateBackIconContent(
    onNavigateBack: () -> Unit,
) {
    IconButton(onClick = onNavigateBack) {
        // The localized content description gives screen readers a label for this icon-only
        // button.
        Icon(Icons.Default.ArrowBack, contentDescription = stringResource(R.string.ic_back))
    }
}

/*
 * Renders a back-arrow icon button, mirrored automatically for right-to-left layouts, that calls
 * the navigation callback when tapped.
 */
package com.pellavio.app.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.pellavio.app.R

@Composable
private fun SettingsBackButton(
    onNavigateBack: () -> Unit
) {
    // The callback is passed straight through, so no remembered wrapper is needed.
    IconButton(
        onClick = onNavigateBack,
        content = {
            Icon(
                imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                contentDescription = stringResource(id = R.string.common_back)
            )
        }
    )
}

/*
 * Draws the app settings top bar with a localized title and a back arrow that calls
 * onNavigateBack. The bar uses surface colours, and the title colour comes from topBarTitleColor.
 */
package com.pellavio.app.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable

import androidx.compose.ui.res.stringResource
import com.pellavio.app.R
import com.pellavio.app.ui.theme.topBarTitleColor

internal class TopBarContent(
    private val onNavigateBack: () -> Unit
) {
    /**
     * The opt-in is required because TopAppBar is marked experimental in Material 3.
     */
    @OptIn(ExperimentalMaterial3Api::class)
    @Composable
    operator fun invoke() {
        TopAppBar(
            title = { Text(stringResource(R.string.app_settings_title)) },
            navigationIcon = {
                IconButton(
                    onClick = onNavigateBack,
                    content = { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = stringResource(R.string.app_settings_back_cd)) }
                )
            },
            colors = TopAppBarDefaults.topAppBarColors(
                containerColor = MaterialTheme.colorScheme.surface,
                navigationIconContentColor = MaterialTheme.colorScheme.onSurface,
                titleContentColor = topBarTitleColor()
            )
        )
    }
}

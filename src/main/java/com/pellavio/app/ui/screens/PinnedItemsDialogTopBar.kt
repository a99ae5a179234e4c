/*
 * Builds the pinned-items dialog's top app bar: a bold localized title, a close button in the
 * navigation slot that calls onDismiss, and surface-based colors with the title tint taken from
 * topBarTitleColor.
 */
package com.pellavio.app.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight

import com.pellavio.app.R
import com.pellavio.app.ui.theme.topBarTitleColor

/**
 * TopAppBar is marked experimental in Material 3, so this opt-in is needed for the call to
 * compile.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun PinnedItemsDialogTopBar(onDismiss: () -> Unit) {
    TopAppBar(
        title = {
            Text(stringResource(R.string.chat_pinned_items_title), fontWeight = FontWeight.Bold)
        },
        navigationIcon = {
            IconButton(onClick = onDismiss) {
                // The content description lets accessibility services announce the close action.
                Icon(Icons.Default.Close, stringResource(R.string.general_close))
            }
        },
        colors = TopAppBarDefaults.topAppBarColors(
            containerColor = MaterialTheme.colorScheme.surface,
            titleContentColor = topBarTitleColor(),
            navigationIconContentColor = MaterialTheme.colorScheme.onSurface,
        ),
    )
}

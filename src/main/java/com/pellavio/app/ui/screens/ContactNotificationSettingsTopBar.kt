/*
 * Builds the top app bar for a contact's notification settings, titled from a string resource with
 * a close button as its navigation icon. onDismiss is passed straight to
 * ContactNotificationSettingsCloseButton, so closing is handled entirely by the caller.
 */
package com.pellavio.app.ui.screens

import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.pellavio.app.R
import com.pellavio.app.ui.theme.topBarTitleColor

internal class ContactNotificationSettingsTopBar(private val onDismiss: () -> Unit) {
    /**
     * The opt-in is required because Material3 marks TopAppBar as experimental.
     */
    @OptIn(ExperimentalMaterial3Api::class)
    @Composable
    operator fun invoke() {
        // The title color comes from topBarTitleColor() rather than the scheme, unlike the
        // container and icon colors.
        TopAppBar(title = { Text(stringResource(R.string.contact_profile_notifications)) }, navigationIcon = { ContactNotificationSettingsCloseButton(onDismiss).invoke() }, colors = TopAppBarDefaults.topAppBarColors(containerColor = MaterialTheme.colorScheme.surface, navigationIconContentColor = MaterialTheme.colorScheme.onSurface, titleContentColor = topBarTitleColor()))
    }
}

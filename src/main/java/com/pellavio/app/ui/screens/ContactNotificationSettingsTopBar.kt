package com.pellavio.app.ui.screens

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import com.pellavio.app.ui.theme.topBarTitleColor

internal class ContactNotificationSettingsTopBar(private val onDismiss: () -> Unit) {
    @Composable
    operator fun invoke() {
        // The title comes from lambda6. Its color comes from topBarTitleColor() rather than the
        // scheme, unlike the container and icon colors.
        TopAppBar(title = ComposableSingletonsContactProfileScreenKt.lambda6, navigationIcon = { ContactNotificationSettingsCloseButton(onDismiss).invoke() }, colors = TopAppBarDefaults.topAppBarColors(containerColor = MaterialTheme.colorScheme.surface, navigationIconContentColor = MaterialTheme.colorScheme.onSurface, titleContentColor = topBarTitleColor()))
    }
}

package com.pellavio.app.ui.screens

import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable

import com.pellavio.app.ui.theme.topBarTitleColor

/**
 * Top bar for the settings screen. The back icon calls onNavigateBack directly, with no handling
 * of its own.
 */
internal class TopBarContent(
    private val onNavigateBack: () -> Unit
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Container and icon colors come from the Material surface scheme. The title uses
        // topBarTitleColor, so it can differ from onSurface.
        TopAppBar(
            title = `ComposableSingletons$AppSettingsScreenKt`.INSTANCE.`getLambda_1$app_playstoreRelease`(),
            navigationIcon = {
                IconButton(
                    onClick = onNavigateBack,
                    content = `ComposableSingletons$AppSettingsScreenKt`.INSTANCE.`getLambda_2$app_playstoreRelease`()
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

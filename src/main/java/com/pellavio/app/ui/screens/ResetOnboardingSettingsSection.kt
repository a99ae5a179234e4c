/*
 * Renders one settings row that runs the supplied reset callback when clicked. Because the
 * callback is not nullable, unlike those in AccountSettingsSection, the row is always shown
 * whenever this section is invoked.
 */
package com.pellavio.app.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.Lightbulb
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.pellavio.app.R

/**
 * Einstellungen-Sektion: Tutorial zurücksetzen.
 */
internal class ResetOnboardingSettingsSection(private val onResetOnboarding: () -> Unit) {
    /**
     * The invoke operator is declared as a ColumnScope extension, so it can only be called inside
     * a column's content, where the row stacks with the sibling sections.
     */
    @Composable
    operator fun ColumnScope.invoke() {
        SettingsItem(
            icon = Icons.Default.Lightbulb,
            title = stringResource(R.string.account_tutorial_reset_title),
            subtitle = stringResource(R.string.account_tutorial_reset_subtitle),
            onClick = onResetOnboarding,
            trailing = { Icon(Icons.Default.ChevronRight, contentDescription = null) }
        )
    }
}

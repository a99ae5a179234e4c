package com.pellavio.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.NavigationBarItem
import androidx.compose.runtime.Composable

/* ── 底部导航 ── */
internal class ForwardSheetNavigationBarContent(
    private val onDismiss: () -> Unit,
) : @Composable RowScope.() -> Unit {
    @Composable
    override fun invoke(scope: RowScope){
        // Every item is always unselected and its tap runs only onDismiss, so pressing any of the
        // three bottom entries just closes this sheet.
        scope.NavigationBarItem(
            selected = false,
            onClick = onDismiss,
            icon = ComposableSingletons.ChatScreenKt.lambda_122,
            label = ComposableSingletons.ChatScreenKt.lambda_123,
        )
        scope.NavigationBarItem(
            selected = false,
            onClick = onDismiss,
            icon = ComposableSingletons.ChatScreenKt.lambda_124,
            label = ComposableSingletons.ChatScreenKt.lambda_125,
        )
        scope.NavigationBarItem(
            selected = false,
            onClick = onDismiss,
            icon = ComposableSingletons.ChatScreenKt.lambda_126,
            label = ComposableSingletons.ChatScreenKt.lambda_127,
        )
    }
}

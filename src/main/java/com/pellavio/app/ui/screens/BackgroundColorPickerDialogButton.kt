package com.pellavio.app.ui.screens

import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable

/**
 * Only dismisses the picker; pressing it never reports a color.
 */
@Composable
internal fun BackgroundColorPickerDialogButton(
    onDismiss: () -> Unit,
) = TextButton(
    onClick = onDismiss,
    content = ComposableSingletonsDesignScreenKt.getLambda22(),
)

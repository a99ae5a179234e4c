/*
 * Shows the dialog's dismiss action: a text button labelled with the general cancel string whose
 * only effect is calling onDismiss.
 */
package com.pellavio.app.ui.screens

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.pellavio.app.R

@Composable
internal fun BackgroundColorPickerDialogButton(
    onDismiss: () -> Unit,
) = TextButton(
    onClick = onDismiss,
    content = { Text(stringResource(R.string.general_cancel)) },
)

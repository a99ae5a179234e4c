/*
 * Renders a text button with the localized cancel label that calls onDismiss directly when tapped.
 */
package com.pellavio.app.ui.screens

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.pellavio.app.R

@Composable
internal fun NearbyImageSendDialogDismissButton(onDismiss: () -> Unit) {
    TextButton(onClick = onDismiss) {
        Text(stringResource(R.string.general_cancel))
    }
}

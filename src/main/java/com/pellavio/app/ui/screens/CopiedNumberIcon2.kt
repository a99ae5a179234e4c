package com.pellavio.app.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import com.pellavio.app.R

@Composable
private fun CopiedNumberIcon2(
    copiedNumber: MutableState<Boolean>
) {
    // Reading copiedNumber.value here makes the icon recompose when it changes: a primary-tinted
    // check while true, a dimmed copy icon otherwise, with one unchanged content description.
    Icon(
        imageVector = if (copiedNumber.value) {
            Icons.Default.Check
        } else {
            Icons.Default.ContentCopy
        },
        contentDescription = stringResource(R.string.account_lethe_number_copy),
        tint = if (copiedNumber.value) {
            MaterialTheme.colorScheme.primary
        } else {
            MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f)
        }
    )
}

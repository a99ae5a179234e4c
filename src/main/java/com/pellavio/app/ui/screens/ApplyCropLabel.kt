/*
 * Shows the apply-crop action's label inside a row: a small spinner while the crop is being
 * applied, otherwise the localized apply-crop text.
 */
package com.pellavio.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.pellavio.app.R

@Composable
internal fun RowScope.ApplyCropLabel(isApplyingCrop: MutableState<Boolean>) {
    // Reading the state value here recomposes the label whenever the flag changes.
    if (isApplyingCrop.value) {
        CircularProgressIndicator(modifier = Modifier.size(16.dp), strokeWidth = 2.dp)
    } else {
        Text(stringResource(R.string.status_creation_apply_crop))
    }
}

/*
 * Shows a cloud-upload icon button that empties the caller-owned export password and its
 * confirmation, then sets the flag that shows the export dialog.
 */
package com.pellavio.app.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CloudUpload
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import com.pellavio.app.R

internal class ExportPasswordButton(
    private val exportPassword: MutableState<String>,
    private val exportPasswordConfirm: MutableState<String>,
    private val showExportDialog: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke() {
        // The lambda is remembered with no keys and reused on every recomposition. Both fields are
        // reset first, so the dialog opens with empty inputs.
        IconButton(onClick = remember {
            {
                exportPassword.value = ""
                exportPasswordConfirm.value = ""
                showExportDialog.value = true
            }
        }) {
            Icon(Icons.Default.CloudUpload, stringResource(R.string.app_settings_export_backup))
        }
    }
}

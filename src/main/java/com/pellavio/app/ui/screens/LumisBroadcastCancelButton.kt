/*
 * Renders a cancel text button for the Lumis broadcast dialog.
 */
package com.pellavio.app.ui.screens

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import com.pellavio.app.R

@Composable
internal fun LumisBroadcastCancelButton(showLumisBroadcastDialog: MutableState<Boolean>) {
    // It only clears the shared flag, so the dialog hides without sending any effect.
    TextButton(onClick = { showLumisBroadcastDialog.value = false }) {
        Text(stringResource(id = R.string.cancel))
    }
}

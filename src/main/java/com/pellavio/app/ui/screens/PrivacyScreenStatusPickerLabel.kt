/*
 * Chooses the picker's button label from the current selection: a generic label when nothing is
 * selected, otherwise a count.
 */
package com.pellavio.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.res.stringResource
import com.pellavio.app.R

@Composable
internal fun RowScope.PrivacyScreenStatusPickerLabel(selected: SnapshotStateList<String>) {
    // With an empty list the allow-all label is shown. With three userIds selected, the confirm
    // string is formatted with 3.
    Text(if (selected.isEmpty()) stringResource(R.string.privacy_status_allow_all) else stringResource(R.string.privacy_status_confirm, selected.size))
}

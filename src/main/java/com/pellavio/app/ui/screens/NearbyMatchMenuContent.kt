/*
 * Supplies the invite entry of a top-bar overflow menu, rendered inside the menu's ColumnScope.
 * The two MutableState flags belong to the caller. Clicking the item writes both, and the caller's
 * recomposition turns that into a closed menu and a shown invite confirmation.
 */
package com.pellavio.app.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import com.pellavio.app.R

internal class NearbyMatchMenuContent(
    private val showMenuExpandedDelegate: MutableState<Boolean>,
    private val showLetheInviteConfirmDelegate: MutableState<Boolean>
) {
    @Composable
    operator fun invoke(scope: ColumnScope) {
        DropdownMenuItem(
            text = { Text(stringResource(R.string.nearby_chat_invite)) },
            onClick = {
                // Close the menu and ask for confirmation before sending the invite
                showMenuExpandedDelegate.value = false
                showLetheInviteConfirmDelegate.value = true
            },
            leadingIcon = {
                Icon(
                    imageVector = Icons.Default.Share,
                    contentDescription = null
                )
            }
        )
    }
}

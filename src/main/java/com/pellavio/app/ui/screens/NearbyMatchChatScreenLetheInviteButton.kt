/*
 * Renders a button that sends a Lethe invite for matchId through the view model and then hides the
 * invite confirmation.
 */
package com.pellavio.app.ui.screens

import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.pellavio.app.ui.MainViewModel
import com.pellavio.app.ui.inviteToLethe

@Composable
internal fun NearbyMatchChatScreenLetheInviteButton(
    viewModel: MainViewModel,
    matchId: String,
    showLetheInviteConfirm: MutableState<Boolean>
) {
    // The invite call comes first, then the flag reset. This code reads no result from the call,
    // so the confirmation closes either way.
    Button(
        onClick = {
            viewModel.inviteToLethe(matchId)
            showLetheInviteConfirm.value = false
        }
    ) {
        Text("Einladen")
    }
}

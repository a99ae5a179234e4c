/*
 * Connects a nearby chat's message bar to the view model and to dialog flags owned by the caller.
 * Without canChat, sending, attaching and the emoji picker only raise the age verification dialog.
 * The game button ignores canChat and checks hasDatingPlus instead.
 */
package com.pellavio.app.ui.screens

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.pellavio.app.data.local.UserEntity
import com.pellavio.app.data.network.NearbyMatch
import com.pellavio.app.ui.MainViewModel
import com.pellavio.app.ui.sendNearbyMessage

@Composable
internal fun NearbyInputBarContent(
    canChat: Boolean, viewModel: MainViewModel, matchId: String,
    imagePickerLauncher: ManagedActivityResultLauncher<String, Uri?>,
    hasDatingPlus: State<Boolean>, match: NearbyMatch?,
    currentUser: State<UserEntity?>, onNavigateToTiltNDrop: () -> Unit,
    inputText: MutableState<String>,
    showAgeVerifyDialog: MutableState<Boolean>, showGifPicker: MutableState<Boolean>,
    showDatingPlusDialog: MutableState<Boolean>
) {
    NearbyMessageInputBar(
        messageText = inputText.value, onMessageTextChange = { inputText.value = it },
        onSend = {
            if (!canChat) showAgeVerifyDialog.value = true
            else if (inputText.value.isNotBlank()) {
                // Blank input sends nothing, and padded text is trimmed, so "  hi " goes out as
                // "hi".
                viewModel.sendNearbyMessage(matchId, inputText.value.trim(), null, "text", "permanent", null)
                inputText.value = ""
            }
        },
        onAttachActionsClick = {
            if (!canChat) showAgeVerifyDialog.value = true
            else imagePickerLauncher.launch("image/*")
        },
        onEmojiPickerClick = { if (!canChat) showAgeVerifyDialog.value = true else showGifPicker.value = true },
        onTiltNDropClick = {
            if (hasDatingPlus.value) {
                // If match is still null, the tap does nothing and no dialog appears.
                match?.let {
                    // Stores the partner and the role before the invite is sent and the screen
                    // changes; the user who taps is player 1.
                    viewModel.setTiltNDropParams(it.partnerId, it.partnerUsername, initiatorIsPlayer1 = true)
                    // If there is no current user, the invite still goes out with an empty
                    // from_name.
                    viewModel.sendGameWsMessage("game_invite", it.partnerId,
                        mapOf("from_name" to (currentUser.value?.name ?: ""), "game_type" to "TILT_N_DROP"))
                    onNavigateToTiltNDrop()
                }
            } else showDatingPlusDialog.value = true
        }
    )
}

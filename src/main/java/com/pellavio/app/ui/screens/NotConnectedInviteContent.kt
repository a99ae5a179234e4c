/*
 * Drives the two-step submit area of the invite-existing-user dialog from shared MutableState.
 * While inviteExistingSent is false, the send button passes phone and username to onInviteExisting
 * along with success and error callbacks. The success callback sets inviteExistingSent, which
 * recomposes into the done button. Pressing done closes the dialog and resets the flag.
 */
package com.pellavio.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Button
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

// 既存ユーザー招待フォームの送信ボタン。送信後は完了ボタンに切り替わり、押すとダイアログを閉じる。
internal class NotConnectedInviteContent(
    private val onInviteExisting: (phone: String, username: String, onSent: () -> Unit, onError: (String) -> Unit) -> Unit,
    private val inviteExistingUsername: MutableState<String>,
    private val inviteExistingPhone: MutableState<String>,
    private val inviteExistingError: MutableState<String?>,
    private val inviteExistingSent: MutableState<Boolean>,
    private val showInviteExistingDialog: MutableState<Boolean>,
    private val sendLabel: @Composable RowScope.() -> Unit,
    private val doneLabel: @Composable RowScope.() -> Unit
) {
    @Composable
    operator fun invoke() {
        if (!inviteExistingSent.value) {
            // Keyed on onInviteExisting. The field values are read at click time, not when the
            // lambda is remembered, so edits made afterwards are still sent.
            val onSubmit = remember(onInviteExisting) {
                {
                    // Clears any earlier error before a new attempt, so only an error from this
                    // attempt can remain.
                    inviteExistingError.value = null
                    onInviteExisting(inviteExistingPhone.value, inviteExistingUsername.value, { inviteExistingSent.value = true }, { inviteExistingError.value = it })
                }
            }
            // Stays disabled until both fields contain non-whitespace text; for example, a phone
            // value of "  " keeps it off.
            Button(
                onClick = onSubmit,
                enabled = inviteExistingPhone.value.isNotBlank() && inviteExistingUsername.value.isNotBlank(),
                content = sendLabel
            )
        } else {
            val onDone = remember {
                {
                    showInviteExistingDialog.value = false
                    // Resetting sent makes the dialog reopen on the send form rather than on the
                    // done button.
                    inviteExistingSent.value = false
                }
            }
            Button(onClick = onDone, content = doneLabel)
        }
    }
}

/*
 * Renders one lazy-list item for inviting a parent. The item shows either a card with a freshly
 * generated invite token, or buttons to create a token or to invite an existing user. All of its
 * state lives in MutableState holders supplied by the caller, so this class reads and writes them
 * directly and recomposes when they change. Creating an invite hands a token sink to
 * onCreateInvite. Once a token arrives, generatedToken becomes non-null and the next composition
 * replaces the buttons with the token card.
 */
package com.pellavio.app.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.unit.dp

/**
 * onCreateInvite receives a callback instead of returning a token, so the token may arrive later.
 * Nothing on screen changes until that callback writes generatedToken.
 */
internal class ParentInviteItem(
    private val onCreateInvite: ((String) -> Unit) -> Unit,
    private val generatedToken: MutableState<String?>,
    private val clipboard: ClipboardManager,
    private val showInviteExistingDialog: MutableState<Boolean>,
    private val inviteExistingError: MutableState<String?>,
    private val inviteExistingSent: MutableState<Boolean>,
    private val onInviteExisting: (
        String,
        String,
        () -> Unit,
        (String) -> Unit,
    ) -> Unit,
    private val inviteExistingPhone: MutableState<String>,
    private val inviteExistingUsername: MutableState<String>,
) {
    @Composable
    fun LazyItemScope.Content() {
        // A held token takes precedence over everything else. While it is non-null, neither the
        // buttons nor the existing-user dialog are composed, even if showInviteExistingDialog is
        // still true.
        val showTokenCard = generatedToken.value != null
        when {
            showTokenCard -> Card(
                shape = RoundedCornerShape(12.dp),
                colors = CardDefaults.cardColors(
                    containerColor = MaterialTheme.colorScheme.secondaryContainer
                )
            ) {
                GeneratedTokenContent(generatedToken, clipboard)
            }
            else -> {
                if (showInviteExistingDialog.value) {
                    // Dismissing also clears the error and the sent flag, not just the visibility.
                    // Without this, a later opening of the dialog would show stale status.
                    val onDismiss = remember {
                        {
                            showInviteExistingDialog.value = false
                            inviteExistingError.value = null
                            inviteExistingSent.value = false
                        }
                    }
                    // The fields, the confirm button and the dismiss button all share the same
                    // state holders, so a change made by one of them is seen by the others on the
                    // next recomposition.
                    AlertDialog(
                        onDismissRequest = onDismiss,
                        title = inviteDialogTitle,
                        text = {
                            InviteExistingFields(
                                inviteExistingSent,
                                inviteExistingPhone,
                                inviteExistingUsername,
                                inviteExistingError
                            )
                        },
                        confirmButton = {
                            InviteExistingConfirmButton(
                                onInviteExisting,
                                inviteExistingSent,
                                inviteExistingError,
                                inviteExistingPhone,
                                inviteExistingUsername,
                                showInviteExistingDialog
                            )
                        },
                        dismissButton = {
                            InviteExistingDismissButton(
                                inviteExistingSent,
                                showInviteExistingDialog,
                                inviteExistingError
                            )
                        },
                        icon = inviteDialogIcon
                    )
                }
                // Keyed on onCreateInvite, so a new handler produces a new click lambda instead of
                // one that still calls the old handler.
                val createInvite = remember(onCreateInvite) {
                    {
                        // The token passed back is stored in generatedToken, which flips this item
                        // to the token card.
                        onCreateInvite { token ->
                            generatedToken.value = token
                        }
                    }
                }
                Button(
                    onClick = createInvite,
                    modifier = Modifier.fillMaxWidth()
                ) {
                    createInviteLabel()
                }
                // Every input and status field is cleared before the dialog is made visible. As a
                // result, each opening starts with empty phone and username fields and no leftover
                // error or sent state.
                val resetInviteExisting = remember {
                    {
                        inviteExistingPhone.value = ""
                        inviteExistingUsername.value = ""
                        inviteExistingError.value = null
                        inviteExistingSent.value = false
                        showInviteExistingDialog.value = true
                    }
                }
                OutlinedButton(
                    onClick = resetInviteExisting,
                    modifier = Modifier.fillMaxWidth()
                ) {
                    inviteExistingLabel()
                }
            }
        }
    }
}

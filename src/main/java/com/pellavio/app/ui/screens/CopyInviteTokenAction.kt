/*
 * Binds one pending invite to a clipboard so that invoking this callback puts that invite's token
 * on the clipboard as plain text.
 */
package com.pellavio.app.ui.screens

import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString

import com.pellavio.app.data.network.FamilyPendingInvite

internal class CopyInviteTokenAction(
    private val clipboard: ClipboardManager,
    private val invite: FamilyPendingInvite,
) : () -> Unit {
    override fun invoke() {
        clipboard.setText(AnnotatedString(invite.inviteToken))
    }
}

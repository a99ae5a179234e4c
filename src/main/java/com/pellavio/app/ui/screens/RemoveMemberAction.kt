package com.pellavio.app.ui.screens

import androidx.compose.runtime.MutableState
import com.pellavio.app.data.network.GroupMemberInfo

// Merkt das Mitglied vor, dessen Entfernung bestätigt werden soll.
internal class RemoveMemberAction(
    private val member: GroupMemberInfo,
    private val memberToRemoveInfo: MutableState<GroupMemberInfo?>
) : () -> Unit {
    override fun invoke() {
        // Only stores the member in shared state. No removal happens here.
        memberToRemoveInfo.value = member
    }
}

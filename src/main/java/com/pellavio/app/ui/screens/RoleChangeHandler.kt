/*
 * Sends one member's new role in one group to setGroupMemberRole as a coroutine.
 */
package com.pellavio.app.ui.screens

import com.pellavio.app.data.network.GroupMemberInfo
import androidx.lifecycle.viewModelScope
import com.pellavio.app.ui.MainViewModel
import com.pellavio.app.ui.setGroupMemberRole
import kotlinx.coroutines.launch

// Setzt die neue Rolle eines Gruppenmitglieds über das ViewModel.
internal class RoleChangeHandler(
    private val viewModel: MainViewModel,
    private val groupId: String,
    private val member: GroupMemberInfo
) : (String) -> Unit {
    override fun invoke(newRole: String) {
        // The launch runs in viewModelScope, so it outlives this row's composition. The Boolean
        // outcome is dropped, so failures never reach the caller.
        viewModel.viewModelScope.launch { viewModel.setGroupMemberRole(
            groupId,
            member.userId,
            newRole,
            IgnoreBooleanResult
        ) }
    }
}

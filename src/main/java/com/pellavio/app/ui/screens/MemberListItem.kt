/*
 * Draws one row of the group member list. The row index selects a GroupMemberInfo, and the row's
 * remove permission is derived from the current user, the group creator and the passed flag. Role
 * changes go to a RoleChangeHandler, and removal only stores the member in memberToRemoveInfo.
 */
package com.pellavio.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import com.pellavio.app.data.local.GroupEntity
import com.pellavio.app.data.local.UserEntity
import com.pellavio.app.data.network.GroupMemberInfo
import com.pellavio.app.ui.MainViewModel

// Zeile der Mitgliederliste in der Gruppeninfo.
internal class MemberListItem(
    private val items: List<GroupMemberInfo>,
    private val isCreator: Boolean,
    private val canRemoveOthersHere: Boolean,
    private val group: GroupEntity?,
    private val viewModel: MainViewModel,
    private val groupId: String,
    private val myUser: State<UserEntity?>,
    private val memberToRemoveInfo: MutableState<GroupMemberInfo?>
) {
    /**
     * The index must lie within items, or the lookup throws.
     */
    @Composable
    operator fun invoke(p1: LazyItemScope, p2: Int) {
        // Because && binds tighter than ||, your own row is always removable, even if you are the
        // creator. Other users' rows need canRemoveOthersHere and must not be the creator's. With
        // a null group, createdBy is null, so every other member passes that check.
        val index = p2
        val member = items[index]
        // Entfernen ist für sich selbst immer möglich, für andere nur mit
        // Berechtigung und nie für den Ersteller der Gruppe.
        GroupMemberRow(
            member = member,
            meIsOwner = isCreator,
            canRemove = (member.userId == myUser.value?.userId) || canRemoveOthersHere && member.userId != group?.createdBy,
            onRoleChange = remember(viewModel,groupId,member) { RoleChangeHandler(
                viewModel = viewModel,
                groupId = groupId,
                member = member
            ) },
            onRemove = remember(member) { RemoveMemberAction(member,memberToRemoveInfo) }
        )
    }

}

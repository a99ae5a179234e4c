/*
 * Draws one group row of a lazy list by index. Click, long press, delete and pin each go to a
 * helper function, which receives this group along with the caller's selection, delete-target or
 * pinned-set state.
 */
package com.pellavio.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.pellavio.app.data.local.GroupEntity
import com.pellavio.app.ui.MainViewModel

private class GroupItemContent(
    private val items: List<GroupEntity>,
    private val viewModel: MainViewModel,
    private val onNavigateToGroupChat: (String) -> Unit,
    private val pinnedGroupIds: State<Set<String>>,
    private val selectedDeleteId: MutableState<String?>,
    private val deleteTargetGroup: MutableState<GroupEntity?>
) {

    /**
     * The LazyItemScope argument is unused; i indexes items and must be in range.
     */
    @Composable
    operator fun invoke(item: LazyItemScope, i: Int) {
        val group = items[i]
        // Each callback is a fresh lambda capturing this group. The dropdown is open only when
        // selectedDeleteId equals this groupId.
        GroupItem(
            group = group,
            viewModel = viewModel,
            isPinned = false,
            dropdownOpen = selectedDeleteId.value == group.groupId,
            onClick = { onGroupClick(onNavigateToGroupChat, group, selectedDeleteId) },
            onLongPress = { onGroupLongPress(group, selectedDeleteId) },
            onDelete = { onGroupDelete(group, deleteTargetGroup) },
            onPin = { onGroupPin(group, viewModel, pinnedGroupIds) }
        )
    }
}

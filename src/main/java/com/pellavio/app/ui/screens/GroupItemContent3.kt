/*
 * Renders one group row by index like GroupItemContent2, but reads the pinned flag from the shared
 * pinnedGroupIds state. It builds its four callbacks as helper objects: GroupRowOpenChat,
 * GroupRowSelectDelete, GroupRowDeleteTarget and GroupRowTogglePin. Each object is remembered
 * against the values it captures. GroupItem therefore gets the same callback instances until a key
 * changes.
 */
package com.pellavio.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember

import com.pellavio.app.data.local.GroupEntity
import com.pellavio.app.ui.MainViewModel

/** Item content for the group list's [items] block. */
internal class GroupItemContent3(
    private val items: List<GroupEntity>,
    private val viewModel: MainViewModel,
    private val onNavigateToGroupChat: (String) -> Unit,
    private val pinnedGroupIds: State<Set<String>>,
    private val selectedDeleteId: MutableState<String?>,
    private val deleteTargetGroup: MutableState<GroupEntity?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // index must lie within items, or this throws.
        val group = items[index]
        val viewModel = viewModel
        // Reading pinnedGroupIds.value during composition subscribes this row to the pin set. For
        // example, the set {"g1"} makes group g1 show as pinned.
        val isPinned = group.groupId in pinnedGroupIds.value
        val isSelected = selectedDeleteId.value == group.groupId
        // The helper is recreated only when the navigation callback or the group changes.
        // selectedDeleteId is passed in as the state object itself, not as its current value.
        val onNavigateToGroupChat = remember(onNavigateToGroupChat, group) {
            GroupRowOpenChat(onNavigateToGroupChat, group, selectedDeleteId)
        }
        val onSelectDelete = remember(group) { GroupRowSelectDelete(group, selectedDeleteId) }
        val onSetDeleteTarget = remember(group) {
            GroupRowDeleteTarget(group, deleteTargetGroup)
        }
        // pinnedGroupIds is a key as the State object, so pin changes alone do not rebuild this
        // helper.
        val onTogglePin = remember(pinnedGroupIds, group, viewModel) {
            GroupRowTogglePin(group, viewModel, pinnedGroupIds)
        }
        GroupItem(
            group = group,
            viewModel = viewModel,
            isPinned = isPinned,
            isSelected = isSelected,
            onNavigateToGroupChat = onNavigateToGroupChat,
            onSelectDelete = onSelectDelete,
            onSetDeleteTarget = onSetDeleteTarget,
            onTogglePin = onTogglePin,
        )
    }
}

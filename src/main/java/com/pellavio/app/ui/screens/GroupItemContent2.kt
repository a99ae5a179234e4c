/*
 * Renders one entry of a group list by index and wires its tap, long-press, delete and pin actions
 * into GroupItem. Selection for deletion lives in the shared selectedDeleteId state: a long-press
 * stores this group's id. Delete only stores the group in deleteTargetGroup for the caller to act
 * on.
 */
package com.pellavio.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.pellavio.app.data.local.GroupEntity
import com.pellavio.app.ui.MainViewModel

internal class GroupItemContent2(
    private val items: List<GroupEntity>,
    private val viewModel: MainViewModel,
    private val onNavigateToGroupChat: (String) -> Unit,
    private val selectedDeleteId: MutableState<String?>,
    private val deleteTargetGroup: MutableState<GroupEntity?>,
) {
    @Composable
    operator fun invoke(lazyItemScope: LazyItemScope, index: Int) {
        // index must lie within items, or this throws.
        val group = items[index]
        val isSelected = selectedDeleteId.value == group.groupId
        // The remembered lambda stays the same instance while its keys are equal. It reads
        // selectedDeleteId.value when tapped, so it always sees the current selection.
        val onClick = remember(onNavigateToGroupChat, group) {
            {
                // A tap while an item is selected only clears the selection
                if (selectedDeleteId.value != null) {
                    selectedDeleteId.value = null
                } else {
                    onNavigateToGroupChat(group.groupId)
                }
            }
        }
        val onLongClick = remember(group) {
            { selectedDeleteId.value = group.groupId }
        }
        val onDelete = remember(group) {
            { deleteTargetGroup.value = group }
        }
        // This lambda is rebuilt only when the view model or the group changes.
        val onTogglePin = remember(viewModel, group) {
            { viewModel.togglePinGroup(group.groupId) }
        }
        GroupItem(
            group,
            viewModel,
            true,
            isSelected,
            onClick,
            onLongClick,
            onDelete,
            onTogglePin,
        )
    }
}

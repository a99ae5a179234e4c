package com.pellavio.app.ui.screens

import androidx.compose.runtime.State
import com.pellavio.app.data.local.GroupEntity
import com.pellavio.app.ui.MainViewModel

internal class GroupRowTogglePin(
    private val group: GroupEntity,
    private val viewModel: MainViewModel,
    private val pinnedGroupIds: State<Set<String>>
) : () -> Unit {
    /**
     * Reads the pin set at tap time. With two pinned, a third group is ignored; either pinned one
     * still reaches toggleGroupPin.
     */
    override fun invoke() {
        // At most two groups can be pinned; an already pinned group can always be toggled.
        if (pinnedGroupIds.value.size < 2 || pinnedGroupIds.value.contains(group.groupId)) {
            viewModel.toggleGroupPin(group.groupId)
        }
    }
}

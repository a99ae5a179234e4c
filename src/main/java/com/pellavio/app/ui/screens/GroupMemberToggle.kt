/*
 * Writes the inverse of the checked state captured at construction into the observable selection
 * map under the member's user id.
 */
package com.pellavio.app.ui.screens

import androidx.compose.runtime.snapshots.SnapshotStateMap

import com.pellavio.app.data.network.GroupMemberInfo

internal class GroupMemberToggle(
    private val selected: SnapshotStateMap<String, Boolean>,
    private val member: GroupMemberInfo,
    private val isChecked: Boolean
) : () -> Unit {

    override fun invoke() {
        selected[member.userId] = !isChecked
    }
}

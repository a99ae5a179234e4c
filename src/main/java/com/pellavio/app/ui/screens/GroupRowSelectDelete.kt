/*
 * Invoking it puts this group's groupId into selectedDeleteId, the same state that the open-chat
 * handlers clear.
 */
package com.pellavio.app.ui.screens

import androidx.compose.runtime.MutableState
import com.pellavio.app.data.local.GroupEntity

internal class GroupRowSelectDelete(
    private val group: GroupEntity,
    private val selectedDeleteId: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        selectedDeleteId.value = group.groupId
    }
}

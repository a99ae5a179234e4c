/*
 * Invoking it sets selectedDeleteId to null before calling onNavigateToGroupChat with the group's
 * groupId, dropping any earlier selection.
 */
package com.pellavio.app.ui.screens

import androidx.compose.runtime.MutableState
import com.pellavio.app.data.local.GroupEntity

internal class GroupRowOpenChat(
    private val onNavigateToGroupChat: (String) -> Unit,
    private val group: GroupEntity,
    private val selectedDeleteId: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        selectedDeleteId.value = null
        onNavigateToGroupChat(group.groupId)
    }
}

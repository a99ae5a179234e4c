/*
 * Invoking it stores this group in the shared deleteTargetGroup state, overwriting any group held
 * before.
 */
package com.pellavio.app.ui.screens

import androidx.compose.runtime.MutableState
import com.pellavio.app.data.local.GroupEntity

internal class GroupRowDeleteTarget(
    private val group: GroupEntity,
    private val deleteTargetGroup: MutableState<GroupEntity?>
) : () -> Unit {
    override fun invoke() {
        deleteTargetGroup.value = group
    }
}

/*
 * Click handler that removes a selected group's id from the shared set, or adds it while fewer
 * than five are chosen.
 */
package com.pellavio.app.ui.screens

import androidx.compose.runtime.snapshots.SnapshotStateSet
import com.pellavio.app.data.local.GroupEntity

/**
 * Flags are fixed at construction, so with totalSelected 5 an unselected group is never added.
 */
internal class GroupToggleTwo(
    private val isSelected: Boolean,
    private val selectedGroupIds: SnapshotStateSet<String>,
    private val item: Any,
    private val totalSelected: Int,
) : () -> Unit {
        override fun invoke() {
            if (isSelected) {
                // Fails with a cast error unless item is a GroupEntity.
                selectedGroupIds.remove((item as GroupEntity).groupId)
            } else if (totalSelected < 5) {
                // Selection is capped at five share targets.
                selectedGroupIds.add((item as GroupEntity).groupId)
            }
        }
    }
